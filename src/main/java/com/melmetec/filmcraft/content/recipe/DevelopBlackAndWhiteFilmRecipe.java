package com.melmetec.filmcraft.content.recipe;

import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.FilmcraftRecipes;

import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;

/**
 * Develops one black-and-white video film, with or without audio, alone in the crafting grid.
 */
public final class DevelopBlackAndWhiteFilmRecipe extends DevelopFilmRecipe {
    public DevelopBlackAndWhiteFilmRecipe(CraftingBookCategory category) {
        super(category, false, FilmcraftItems.DEVELOPED_BLACK_AND_WHITE_VIDEO_FILM);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return FilmcraftRecipes.DEVELOP_BLACK_AND_WHITE_FILM.get();
    }
}
