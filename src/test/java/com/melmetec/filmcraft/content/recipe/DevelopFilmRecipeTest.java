package com.melmetec.filmcraft.content.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import org.junit.jupiter.api.Test;

class DevelopFilmRecipeTest {
    /** The shipped recipe file, read through the serializer its "type" names. */
    private static CraftingRecipe recipe(String name) throws Exception {
        try (Reader reader = new InputStreamReader(DevelopFilmRecipeTest.class.getResourceAsStream(
                "/data/filmcraft/recipe/" + name + ".json"), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            return (CraftingRecipe) BuiltInRegistries.RECIPE_SERIALIZER
                    .get(ResourceLocation.parse(json.get("type").getAsString())).fromJson(json);
        }
    }

    /** A 3x3 grid with the stacks from its centre on. */
    private static CraftingInput grid(ItemStack... stacks) {
        List<ItemStack> items = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        for (int i = 0; i < stacks.length; i++) {
            items.set(4 + i, stacks[i]);
        }
        return CraftingInput.of(3, 3, items);
    }

    @Test
    void developingKeepsTheReel() throws Exception {
        ServerLevel level = TestGame.level();
        List<Object[]> cases = List.of(
                new Object[] {"develop_black_and_white_film", FilmcraftItems.BLACK_AND_WHITE_VIDEO_FILM.get(), FilmcraftItems.DEVELOPED_BLACK_AND_WHITE_VIDEO_FILM.get()},
                new Object[] {"develop_color_film", FilmcraftItems.COLOR_AUDIO_VIDEO_FILM.get(), FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get()});
        for (Object[] entry : cases) {
            CraftingRecipe recipe = recipe((String) entry[0]);
            ItemStack film = new ItemStack((Item) entry[1]);
            UUID reel = VideoFilmItem.getOrCreateReelId(film);
            VideoFilmItem.setUsedFrames(film, 320);
            film.set(DataComponents.CUSTOM_NAME, Component.literal("Beach"));
            CraftingInput input = grid(film);
            assertTrue(recipe.matches(input, level));
            ItemStack developed = recipe.assemble(input, level.registryAccess());
            assertEquals(entry[2], developed.getItem());
            assertEquals(reel, VideoFilmItem.getReelId(developed).orElseThrow());
            assertEquals(320, VideoFilmItem.getUsedFrames(developed));
            assertEquals("Beach", developed.getHoverName().getString());
        }
    }

    @Test
    void onlyOneFilmOfTheRecipesColourMatches() throws Exception {
        ServerLevel level = TestGame.level();
        CraftingRecipe color = recipe("develop_color_film");
        CraftingRecipe blackAndWhite = recipe("develop_black_and_white_film");
        ItemStack colorFilm = new ItemStack(FilmcraftItems.COLOR_VIDEO_FILM.get());
        assertFalse(blackAndWhite.matches(grid(colorFilm), level));
        assertFalse(color.matches(grid(new ItemStack(FilmcraftItems.BLACK_AND_WHITE_AUDIO_VIDEO_FILM.get())), level));
        assertFalse(color.matches(grid(new ItemStack(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get())), level));
        assertFalse(color.matches(grid(colorFilm, new ItemStack(FilmcraftItems.COLOR_VIDEO_FILM.get())), level));
        assertFalse(color.matches(grid(colorFilm, new ItemStack(FilmcraftItems.PHOTO_BOX.get())), level));
        assertTrue(color.assemble(grid(colorFilm, colorFilm.copy()), level.registryAccess()).isEmpty());
    }
}
