// Stand-in for Exposure's StackedPhotographsItem: a deck of photographs kept as a data component.
package io.github.mortuusars.exposure.world.item;

import java.util.List;

import io.github.mortuusars.exposure.Exposure;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class StackedPhotographsItem extends Item {
    public StackedPhotographsItem(Properties properties) {
        super(properties);
    }

    /** Copies of the photographs in the deck, top first. */
    public List<ItemStack> getPhotographs(ItemStack stack) {
        return stack.getOrDefault(Exposure.DataComponents.STACKED_PHOTOGRAPHS, List.<ItemStack>of()).stream().map(ItemStack::copy).toList();
    }

    public void setPhotographs(ItemStack stack, List<ItemStack> photographs) {
        stack.set(Exposure.DataComponents.STACKED_PHOTOGRAPHS, photographs.stream().map(ItemStack::copy).toList());
    }
}
