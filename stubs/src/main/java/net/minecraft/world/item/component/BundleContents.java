// Stand-in for Minecraft's BundleContents: the immutable list of stacks inside a bundle.
package net.minecraft.world.item.component;

import net.minecraft.world.item.ItemStack;

import java.util.List;
import java.util.stream.Stream;

public final class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(List.of());

    private final List<ItemStack> items;

    public BundleContents(List<ItemStack> items) {
        // Unlike Minecraft, no total weight is computed here, so how full the bundle is cannot be
        // asked.
        this.items = List.copyOf(items);
    }

    public ItemStack getItemUnsafe(int index) {
        return items.get(index);
    }

    public Stream<ItemStack> itemCopyStream() {
        return items.stream().map(ItemStack::copy);
    }

    public Iterable<ItemStack> items() {
        return items;
    }

    public Iterable<ItemStack> itemsCopy() {
        return items.stream().map(ItemStack::copy).toList();
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other == this || other instanceof BundleContents contents && ItemStack.listMatches(items, contents.items);
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (ItemStack stack : items) hash = 31 * hash + stack.getItem().hashCode() * 31 + stack.getCount();
        return hash;
    }

    @Override
    public String toString() {
        return "BundleContents" + items;
    }
}
