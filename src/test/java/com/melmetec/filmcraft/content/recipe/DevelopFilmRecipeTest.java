/*
 * Tests the recipe that develops video film. First it crafts through the player's 2x2 inventory
 * grid, where the developed result must keep the film's reel id, used frames and custom name. Then
 * it queries the recipe manager directly with 3x3 inputs to check which grids are refused and what
 * a lone film assembles into.
 */
package com.melmetec.filmcraft.content.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import org.junit.jupiter.api.Test;

class DevelopFilmRecipeTest {
    /** A 3x3 grid with the stacks from its centre on. */
    private static CraftingInput grid(ItemStack... stacks) {
        List<ItemStack> items = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        for (int i = 0; i < stacks.length; i++) {
            items.set(4 + i, stacks[i]);
        }
        return CraftingInput.of(3, 3, items);
    }

    @Test
    void craftingDevelopsTheFilmAndKeepsTheReel() {
        ServerPlayer player = TestGame.freshPlayer();
        Item[][] cases = {
                {FilmcraftItems.BLACK_AND_WHITE_VIDEO_FILM.get(), FilmcraftItems.DEVELOPED_BLACK_AND_WHITE_VIDEO_FILM.get()},
                {FilmcraftItems.COLOR_AUDIO_VIDEO_FILM.get(), FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get()}};
        for (Item[] entry : cases) {
            ItemStack film = new ItemStack(entry[0]);
            // getOrCreateReelId both assigns the id and returns it, so the developed stack can be
            // compared against it.
            UUID reel = VideoFilmItem.getOrCreateReelId(film);
            VideoFilmItem.setUsedFrames(film, 320);
            film.set(DataComponents.CUSTOM_NAME, Component.literal("Beach"));
            // The film goes into the inventory's crafting grid; the result is taken with a click.
            player.inventoryMenu.getSlot(1).set(film);
            // Slot 0 of the inventory menu is the crafting result slot, and slot 1 is the first
            // grid input; the crafted stack ends up on the cursor rather than in a slot.
            player.inventoryMenu.clicked(0, 0, ClickType.PICKUP, player);
            ItemStack developed = player.inventoryMenu.getCarried();
            // The cursor is cleared so the next case starts with nothing carried and its result is
            // not stacked onto this one.
            player.inventoryMenu.setCarried(ItemStack.EMPTY);
            assertEquals(entry[1], developed.getItem());
            assertEquals(reel, VideoFilmItem.getReelId(developed).orElseThrow());
            assertEquals(320, VideoFilmItem.getUsedFrames(developed));
            assertEquals("Beach", developed.getHoverName().getString());
            // Taking the result consumed the single film in the input slot.
            assertTrue(player.inventoryMenu.getSlot(1).getItem().isEmpty());
        }
    }

    @Test
    void onlyALoneUndevelopedFilmIsDeveloped() {
        ServerLevel level = TestGame.level();
        ItemStack colorFilm = new ItemStack(FilmcraftItems.COLOR_VIDEO_FILM.get());
        // The refused grids are a developed film alone, two undeveloped films, and a film beside a
        // photo box; no recipe may be found for any of them.
        for (CraftingInput refused : List.of(
                grid(new ItemStack(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get())),
                grid(colorFilm, new ItemStack(FilmcraftItems.COLOR_VIDEO_FILM.get())),
                grid(colorFilm, new ItemStack(FilmcraftItems.PHOTO_BOX.get())))) {
            assertTrue(level.getRecipeManager().getRecipeFor(refused, level).isEmpty());
        }
        // A lone undeveloped colour film finds the recipe, and assembling it yields the developed
        // colour film.
        assertEquals(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get(), level.getRecipeManager()
                .getRecipeFor(grid(colorFilm), level).orElseThrow().assemble(grid(colorFilm), level.registryAccess()).getItem());
    }
}
