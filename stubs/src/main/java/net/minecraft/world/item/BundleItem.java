// Stand-in for Minecraft's BundleItem: right-click in a menu puts stacks in (up to 64 item-weights) or takes the last one out.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.component.BundleContents;

import java.util.ArrayList;
import java.util.List;

public class BundleItem extends Item {
    private static final int CAPACITY = 64;
    private static final int BAR_COLOR = 0x6666FF;

    public BundleItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean overrideStackedOnOther(ItemStack bundle, Slot slot, ClickAction action, Player player) {
        if (bundle.getCount() != 1 || action != ClickAction.SECONDARY) return false;
        BundleContents contents = bundle.get(DataComponents.BUNDLE_CONTENTS);
        if (contents == null) return false;
        List<ItemStack> items = copy(contents);
        ItemStack slotStack = slot.getItem();
        // No remove or insert sounds are played here, while Minecraft's bundle plays them in both
        // click handlers.
        if (slotStack.isEmpty()) {
            if (!items.isEmpty()) {
                ItemStack remainder = slot.safeInsert(items.removeFirst());
                if (!remainder.isEmpty()) insert(items, remainder);
            }
        } else if (slotStack.canFitInsideContainerItems()) {
            int room = (CAPACITY - weight(items)) / itemWeight(slotStack);
            insert(items, slot.safeTake(slotStack.getCount(), room, player));
        }
        bundle.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(items));
        return true;
    }

    @Override
    public boolean overrideOtherStackedOnMe(ItemStack bundle, ItemStack other, Slot slot, ClickAction action,
                                            Player player, SlotAccess access) {
        if (bundle.getCount() != 1 || action != ClickAction.SECONDARY || !slot.allowModification(player)) return false;
        BundleContents contents = bundle.get(DataComponents.BUNDLE_CONTENTS);
        if (contents == null) return false;
        List<ItemStack> items = copy(contents);
        if (other.isEmpty()) {
            if (!items.isEmpty()) access.set(items.removeFirst());
        } else if (other.canFitInsideContainerItems()) {
            insert(items, other);
        }
        bundle.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(items));
        return true;
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return weight(stack) > 0;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        return Math.min(1 + 12 * weight(stack) / CAPACITY, 13);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return BAR_COLOR;
    }

    private static List<ItemStack> copy(BundleContents contents) {
        List<ItemStack> items = new ArrayList<>();
        contents.itemsCopy().forEach(items::add);
        return items;
    }

    /** Moves as much of source as fits into the front of items, shrinking source. */
    private static void insert(List<ItemStack> items, ItemStack source) {
        if (source.isEmpty()) return;
        int amount = Math.min(source.getCount(), (CAPACITY - weight(items)) / itemWeight(source));
        if (amount <= 0) return;
        for (int i = 0; i < items.size(); i++) {
            if (ItemStack.isSameItemSameComponents(items.get(i), source)) {
                ItemStack merged = items.remove(i);
                merged.grow(amount);
                source.shrink(amount);
                items.addFirst(merged);
                return;
            }
        }
        items.addFirst(source.split(amount));
    }

    private static int weight(ItemStack bundle) {
        List<ItemStack> items = new ArrayList<>();
        bundle.getOrDefault(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY).items().forEach(items::add);
        return weight(items);
    }

    private static int weight(List<ItemStack> items) {
        int total = 0;
        for (ItemStack stack : items) total += itemWeight(stack) * stack.getCount();
        return total;
    }

    /** Weight of one item in 64ths of a bundle: a bundle inside costs 4 plus its contents. */
    private static int itemWeight(ItemStack stack) {
        if (stack.has(DataComponents.BUNDLE_CONTENTS)) return 4 + weight(stack);
        // Whole 64ths round down here, unlike Minecraft's exact fractions: a stack size of 3 gives
        // 21 rather than 21 and a third, and any size above 64 costs 1. Minecraft also weighs a
        // stack holding bees as a full bundle, which this stub does not.
        return Math.max(1, CAPACITY / Math.max(1, stack.getMaxStackSize()));
    }
}
