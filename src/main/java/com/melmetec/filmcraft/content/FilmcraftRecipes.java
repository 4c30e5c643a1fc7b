/*
 * Registers two crafting recipe serializers under the filmcraft namespace.
 * SimpleCraftingRecipeSerializer builds each recipe from its crafting book category alone, through
 * the given constructor reference, so the matching and result logic lives in the recipe classes
 * and not in recipe data.
 */
package com.melmetec.filmcraft.content;

import com.melmetec.filmcraft.content.recipe.DevelopBlackAndWhiteFilmRecipe;
import com.melmetec.filmcraft.content.recipe.DevelopColorFilmRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class FilmcraftRecipes {
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "filmcraft");

    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<DevelopBlackAndWhiteFilmRecipe>> DEVELOP_BLACK_AND_WHITE_FILM =
            RECIPE_SERIALIZERS.register("develop_black_and_white_film",
                    () -> new SimpleCraftingRecipeSerializer<>(DevelopBlackAndWhiteFilmRecipe::new));
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<DevelopColorFilmRecipe>> DEVELOP_COLOR_FILM =
            RECIPE_SERIALIZERS.register("develop_color_film",
                    () -> new SimpleCraftingRecipeSerializer<>(DevelopColorFilmRecipe::new));

    private FilmcraftRecipes() {
    }
}
