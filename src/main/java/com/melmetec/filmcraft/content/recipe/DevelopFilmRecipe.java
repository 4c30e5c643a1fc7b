/*
 * Matches a grid that holds exactly one item, a video film whose colour flag equals the recipe's.
 * Both matches and assemble find it through film(input), so they always agree. The result is a new
 * stack of the developed item with the film's component patch applied.
 */
package com.melmetec.filmcraft.content.recipe;

import com.melmetec.filmcraft.content.item.VideoFilmItem;

import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.level.Level;

/**
 * Develops one video film of the recipe's colour, with or without audio, alone in the crafting
 * grid. The developed reel keeps the film's components: reel id, used frames, interplanar video
 * and name.
 */
abstract class DevelopFilmRecipe extends CustomRecipe {
    /**
     * Compared with VideoFilmItem.isColor, so a colour recipe never accepts black-and-white film,
     * and the reverse.
     */
    private final boolean color;
    /**
     * The supplier is resolved only in assemble, so the item need not exist when the recipe is
     * built.
     */
    private final Supplier<Item> developedItem;

    DevelopFilmRecipe(CraftingBookCategory category, boolean color, Supplier<Item> developedItem) {
        super(category);
        this.color = color;
        this.developedItem = developedItem;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return !film(input).isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        ItemStack film = film(input);
        if (film.isEmpty()) return ItemStack.EMPTY;
        ItemStack developed = new ItemStack(developedItem.get());
        // Every component change carried by the film is copied onto the developed stack, which
        // always holds one item.
        developed.applyComponents(film.getComponentsPatch());
        return developed;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Any grid of at least one slot fits, including the 2x2 inventory grid.
        return width * height >= 1;
    }

    private ItemStack film(CraftingInput input) {
        // ingredientCount counts only non-empty slots; for example, a film next to any other item
        // gives 2 and the recipe does not match.
        if (input.ingredientCount() != 1) return ItemStack.EMPTY;
        for (ItemStack stack : input.items()) {
            if (stack.getItem() instanceof VideoFilmItem film && film.isColor() == color) return stack;
        }
        return ItemStack.EMPTY;
    }
}
