// Stand-in for Minecraft's player Inventory: 36 main slots (0-8 hotbar), 4 armor (36 feet..39 head), offhand 40, and the selected hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Nameable;
import net.minecraft.world.item.ItemStack;

import java.util.List;

public class Inventory implements Container, Nameable {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    public static final int NOT_FOUND_INDEX = -1;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    public static int getSelectionSize() {
        return SELECTION_SIZE;
    }

    public static boolean isHotbarSlot(int index) {
        return index >= 0 && index < SELECTION_SIZE;
    }

    private boolean hasRemainingSpaceForItem(ItemStack destination, ItemStack origin) {
        return !destination.isEmpty() && ItemStack.isSameItemSameComponents(destination, origin)
                && destination.isStackable() && destination.getCount() < getMaxStackSize(destination);
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) return i;
        }
        return NOT_FOUND_INDEX;
    }

    /** Selected slot first, then the offhand, then the main slots in order. */
    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) {
            if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        }
        return NOT_FOUND_INDEX;
    }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(stack, items.get(i))) return i;
        }
        return NOT_FOUND_INDEX;
    }

    public boolean add(ItemStack stack) {
        return add(NOT_FOUND_INDEX, stack);
    }

    /** Moves as much of stack as fits (into slot, or anywhere for -1); true if something moved. Creative players lose the rest. */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before;
        // Minecraft first puts a damaged stack whole into a free slot and sets a pop time on added
        // items; this stub runs every stack through this loop.
        do {
            before = stack.getCount();
            stack.setCount(slot == NOT_FOUND_INDEX ? addResource(stack) : addResource(slot, stack));
        } while (!stack.isEmpty() && stack.getCount() < before);
        if (stack.getCount() == before && player.hasInfiniteMaterials()) {
            stack.setCount(0);
            return true;
        }
        return stack.getCount() < before;
    }

    private int addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot == NOT_FOUND_INDEX) slot = getFreeSlot();
        return slot == NOT_FOUND_INDEX ? stack.getCount() : addResource(slot, stack);
    }

    private int addResource(int slot, ItemStack stack) {
        int count = stack.getCount();
        ItemStack existing = getItem(slot);
        if (existing.isEmpty()) {
            existing = stack.copyWithCount(0);
            setItem(slot, existing);
        }
        int moved = Math.min(count, getMaxStackSize(existing) - existing.getCount());
        if (moved == 0) return count;
        existing.grow(moved);
        return count - moved;
    }

    /** Puts the stack back anywhere it fits; the rest is dropped at the player. */
    public void placeItemBackInInventory(ItemStack stack) {
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot == NOT_FOUND_INDEX) slot = getFreeSlot();
            if (slot == NOT_FOUND_INDEX) {
                player.drop(stack, false);
                break;
            }
            int room = stack.getMaxStackSize() - getItem(slot).getCount();
            add(slot, stack.split(room));
        }
    }

    private NonNullList<ItemStack> compartment(int index) {
        for (NonNullList<ItemStack> list : compartments) {
            if (index < list.size()) return list;
            index -= list.size();
        }
        return null;
    }

    private static int indexIn(List<NonNullList<ItemStack>> compartments, int index) {
        for (NonNullList<ItemStack> list : compartments) {
            if (index < list.size()) return index;
            index -= list.size();
        }
        return -1;
    }

    @Override
    public ItemStack removeItem(int index, int count) {
        NonNullList<ItemStack> list = compartment(index);
        if (list == null) return ItemStack.EMPTY;
        int local = indexIn(compartments, index);
        return list.get(local).isEmpty() ? ItemStack.EMPTY : ContainerHelper.removeItem(list, local, count);
    }

    public void removeItem(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == stack) {
                    list.set(i, ItemStack.EMPTY);
                    return;
                }
            }
        }
    }

    @Override
    public ItemStack removeItemNoUpdate(int index) {
        NonNullList<ItemStack> list = compartment(index);
        if (list == null) return ItemStack.EMPTY;
        int local = indexIn(compartments, index);
        ItemStack stack = list.get(local);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        list.set(local, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int index, ItemStack stack) {
        NonNullList<ItemStack> list = compartment(index);
        if (list != null) list.set(indexIn(compartments, index), stack);
    }

    @Override
    public ItemStack getItem(int index) {
        NonNullList<ItemStack> list = compartment(index);
        return list == null ? ItemStack.EMPTY : list.get(indexIn(compartments, index));
    }

    public ItemStack getArmor(int index) {
        return armor.get(index);
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public boolean isEmpty() {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack stack : list) {
                if (!stack.isEmpty()) return false;
            }
        }
        return true;
    }

    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack existing : list) {
                if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack)) return true;
            }
        }
        return false;
    }

    /** Calls each stack's inventoryTick, as the player's tick does. */
    public void tick() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack stack = list.get(i);
                if (!stack.isEmpty()) stack.inventoryTick(player.level(), player, i, selected == i);
            }
        }
    }

    public void dropAll() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack stack = list.get(i);
                if (!stack.isEmpty()) {
                    player.drop(stack, true);
                    list.set(i, ItemStack.EMPTY);
                }
            }
        }
    }

    public void replaceWith(Inventory other) {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, other.getItem(i));
        selected = other.selected;
    }

    @Override
    public void setChanged() {
        timesChanged++;
    }

    public int getTimesChanged() {
        return timesChanged;
    }

    @Override
    public boolean stillValid(Player player) {
        // Minecraft gives false once the owner is removed or the player is more than 8 blocks
        // away. Here the owner itself always passes and distance is never checked.
        return player == this.player || !this.player.isRemoved();
    }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> list : compartments) list.clear();
    }

    @Override
    public Component getName() {
        return Component.translatable("container.inventory");
    }

    /** Vanilla layout: Slot 0-35 main, 100-103 armor, 150 offhand. */
    public ListTag save(ListTag list) {
        var registries = player.registryAccess();
        for (int i = 0; i < items.size(); i++) saveSlot(list, items.get(i), i, registries);
        for (int i = 0; i < armor.size(); i++) saveSlot(list, armor.get(i), 100 + i, registries);
        for (int i = 0; i < offhand.size(); i++) saveSlot(list, offhand.get(i), 150 + i, registries);
        return list;
    }

    private static void saveSlot(ListTag list, ItemStack stack, int slot, net.minecraft.core.HolderLookup.Provider registries) {
        if (stack.isEmpty()) return;
        CompoundTag entry = new CompoundTag();
        entry.putByte("Slot", (byte) slot);
        list.add(stack.save(registries, entry));
    }

    public void load(ListTag list) {
        clearContent();
        var registries = player.registryAccess();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getByte("Slot") & 255;
            ItemStack stack = ItemStack.parse(registries, entry).orElse(ItemStack.EMPTY);
            if (slot < items.size()) items.set(slot, stack);
            else if (slot >= 100 && slot < 100 + armor.size()) armor.set(slot - 100, stack);
            else if (slot >= 150 && slot < 150 + offhand.size()) offhand.set(slot - 150, stack);
        }
    }
}
