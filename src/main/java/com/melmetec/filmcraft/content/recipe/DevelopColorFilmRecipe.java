package com.melmetec.filmcraft.content.recipe;

import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.FilmcraftRecipes;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Develops one color video film, with or without audio, alone in the crafting grid. The
 * developed reel keeps the film's components: reel id, used frames, interplanar video and name.
 */
public final class DevelopColorFilmRecipe extends CustomRecipe {
    public DevelopColorFilmRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return !film(input).isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        ItemStack film = film(input);
        if (film.isEmpty()) return ItemStack.EMPTY;
        ItemStack developed = new ItemStack(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get());
        developed.applyComponents(film.getComponentsPatch());
        return developed;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return width * height >= 1;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return FilmcraftRecipes.DEVELOP_COLOR_FILM.get();
    }

    private static ItemStack film(CraftingInput input) {
        if (input.ingredientCount() != 1) return ItemStack.EMPTY;
        for (ItemStack stack : input.items()) {
            if (stack.getItem() instanceof VideoFilmItem film && film.isColor()) return stack;
        }
        return ItemStack.EMPTY;
    }
}
