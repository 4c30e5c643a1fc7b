package com.melmetec.filmcraft.content.recipe;

import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.FilmcraftRecipes;

import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;

/**
 * Develops one color video film, with or without audio, alone in the crafting grid.
 */
public final class DevelopColorFilmRecipe extends DevelopFilmRecipe {
    public DevelopColorFilmRecipe(CraftingBookCategory category) {
        super(category, true, FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return FilmcraftRecipes.DEVELOP_COLOR_FILM.get();
    }
}
