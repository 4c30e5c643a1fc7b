// Stand-in for Exposure's FilteredSlot: a slot that takes only matching items, up to a limit, and reports changes.
package io.github.mortuusars.exposure.world.inventory.slot;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class FilteredSlot extends Slot {
    public record SlotChangedArgs(FilteredSlot slot, ItemStack oldStack, ItemStack newStack) {
    }

    private final int maxStackSize;
    private final Consumer<SlotChangedArgs> onItemChanged;
    private final Predicate<ItemStack> mayPlace;
    private ItemStack lastSeen;

    public FilteredSlot(Container container, int slot, int x, int y, int maxStackSize,
                        Consumer<SlotChangedArgs> onItemChanged, Predicate<ItemStack> mayPlace) {
        super(container, slot, x, y);
        this.maxStackSize = maxStackSize;
        this.onItemChanged = onItemChanged;
        this.mayPlace = mayPlace;
        this.lastSeen = container.getItem(slot).copy();
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return mayPlace.test(stack);
    }

    @Override
    public int getMaxStackSize() {
        return maxStackSize;
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        return Math.min(maxStackSize, stack.getMaxStackSize());
    }

    @Override
    public void set(ItemStack stack) {
        super.set(stack);
        reportChange();
    }

    @Override
    public void setChanged() {
        super.setChanged();
        reportChange();
    }

    private void reportChange() {
        ItemStack current = getItem();
        if (!ItemStack.matches(current, lastSeen)) {
            ItemStack old = lastSeen;
            lastSeen = current.copy();
            onItemChanged.accept(new SlotChangedArgs(this, old, current));
        }
    }
}
