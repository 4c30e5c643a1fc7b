// Stand-in for Exposure's StoredItemStack: an immutable item stack kept inside another stack's data component.
package io.github.mortuusars.exposure.world.item.component;

import net.minecraft.world.item.ItemStack;

public final class StoredItemStack {
    public static final StoredItemStack EMPTY = new StoredItemStack(ItemStack.EMPTY);

    private final ItemStack stack;

    public StoredItemStack(ItemStack stack) {
        this.stack = stack.copy();
    }

    /** The stored stack itself: read it, never change it. */
    public ItemStack getForReading() {
        return stack;
    }

    public ItemStack getCopy() {
        return stack.copy();
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StoredItemStack stored && ItemStack.matches(stack, stored.stack);
    }

    @Override
    public int hashCode() {
        return stack.isEmpty() ? 0 : 31 * stack.getItem().hashCode() + stack.getCount();
    }

    @Override
    public String toString() {
        return "StoredItemStack{" + stack + "}";
    }
}
