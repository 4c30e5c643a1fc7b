// Stand-in for Minecraft's AbstractContainerMenu: slots, cursor stack, synced data and the vanilla click rules.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Keeps a menu's slots, cursor stack and data slots, applies the click, drag and shift-click rules
 * to them, and reports changes to listeners and a synchronizer by comparing against stored copies
 * of the state last sent.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public static final int QUICKCRAFT_TYPE_CHARITABLE = 0;
    public static final int QUICKCRAFT_TYPE_GREEDY = 1;
    public static final int QUICKCRAFT_TYPE_CLONE = 2;
    public static final int QUICKCRAFT_HEADER_START = 0;
    public static final int QUICKCRAFT_HEADER_CONTINUE = 1;
    public static final int QUICKCRAFT_HEADER_END = 2;

    public final NonNullList<Slot> slots = NonNullList.create();
    private final NonNullList<ItemStack> lastSlots = NonNullList.create();
    private final NonNullList<ItemStack> remoteSlots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<Integer> remoteDataSlots = new ArrayList<>();
    private final List<ContainerListener> containerListeners = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack remoteCarried = ItemStack.EMPTY;
    private int stateId;
    private int quickcraftType = -1;
    private int quickcraftStatus;
    private final Set<Slot> quickcraftSlots = new LinkedHashSet<>();
    private boolean suppressRemoteUpdates;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.canInteractWithBlock(pos, 4.0), true);
    }

    protected static void checkContainerSize(Container container, int minSize) {
        if (container.getContainerSize() < minSize) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + minSize);
        }
    }

    protected static void checkContainerDataCount(ContainerData data, int minCount) {
        if (data.getCount() < minCount) {
            throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + minCount);
        }
    }

    public boolean isValidSlotIndex(int index) {
        return index == -1 || index == SLOT_CLICKED_OUTSIDE || index < slots.size();
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        remoteDataSlots.add(0);
        return dataSlot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public void addSlotListener(ContainerListener listener) {
        if (!containerListeners.contains(listener)) {
            containerListeners.add(listener);
            broadcastChanges();
        }
    }

    public void removeSlotListener(ContainerListener listener) {
        containerListeners.remove(listener);
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    public void sendAllDataToRemote() {
        for (int i = 0; i < slots.size(); i++) remoteSlots.set(i, slots.get(i).getItem().copy());
        remoteCarried = getCarried().copy();
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < dataSlots.size(); i++) {
            data[i] = dataSlots.get(i).get();
            remoteDataSlots.set(i, data[i]);
        }
        if (synchronizer != null) synchronizer.sendInitialData(this, remoteSlots, remoteCarried, data);
    }

    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> items = NonNullList.create();
        for (Slot slot : slots) items.add(slot.getItem());
        return items;
    }

    /** Tells listeners and the remote side about every slot, cursor and data value changed since last time. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), stack)) {
                ItemStack copy = stack.copy();
                lastSlots.set(i, copy);
                for (ContainerListener listener : containerListeners) listener.slotChanged(this, i, copy);
            }
            synchronizeSlotToRemote(i, stack);
        }
        synchronizeCarriedToRemote();
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot dataSlot = dataSlots.get(i);
            int value = dataSlot.get();
            if (dataSlot.checkAndClearUpdateFlag()) {
                for (ContainerListener listener : containerListeners) listener.dataChanged(this, i, value);
            }
            if (!suppressRemoteUpdates && remoteDataSlots.get(i) != value) {
                remoteDataSlots.set(i, value);
                if (synchronizer != null) synchronizer.sendDataChange(this, i, value);
            }
        }
    }

    public void broadcastFullState() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack copy = slots.get(i).getItem().copy();
            lastSlots.set(i, copy);
            for (ContainerListener listener : containerListeners) listener.slotChanged(this, i, copy);
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot dataSlot = dataSlots.get(i);
            if (dataSlot.checkAndClearUpdateFlag()) {
                for (ContainerListener listener : containerListeners) listener.dataChanged(this, i, dataSlot.get());
            }
        }
        sendAllDataToRemote();
    }

    private void synchronizeSlotToRemote(int index, ItemStack stack) {
        if (!suppressRemoteUpdates && !ItemStack.matches(remoteSlots.get(index), stack)) {
            ItemStack copy = stack.copy();
            remoteSlots.set(index, copy);
            if (synchronizer != null) synchronizer.sendSlotChange(this, index, copy);
        }
    }

    private void synchronizeCarriedToRemote() {
        if (!suppressRemoteUpdates && !ItemStack.matches(getCarried(), remoteCarried)) {
            remoteCarried = getCarried().copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, remoteCarried.copy());
        }
    }

    public void setRemoteSlot(int index, ItemStack stack) {
        remoteSlots.set(index, stack.copy());
    }

    public void setRemoteCarried(ItemStack stack) {
        remoteCarried = stack.copy();
    }

    public void suppressRemoteUpdates() {
        suppressRemoteUpdates = true;
    }

    public void resumeRemoteUpdates() {
        suppressRemoteUpdates = false;
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /**
     * Minecraft wraps this call in a try/catch that turns any exception into a crash report naming
     * the menu and slot; here exceptions from doClick propagate unchanged.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        doClick(slotId, button, clickType, player);
    }

    private void doClick(int slotId, int button, ClickType clickType, Player player) {
        Inventory inventory = player.getInventory();
        if (clickType == ClickType.QUICK_CRAFT) {
            doQuickCraft(slotId, button, player);
        } else if (quickcraftStatus != 0) {
            resetQuickCraft();
        } else if ((clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            ClickAction action = button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!getCarried().isEmpty()) {
                    if (action == ClickAction.PRIMARY) {
                        player.drop(getCarried(), true);
                        setCarried(ItemStack.EMPTY);
                    } else {
                        player.drop(getCarried().split(1), true);
                    }
                }
            } else if (clickType == ClickType.QUICK_MOVE) {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotId);
                }
            } else {
                if (slotId < 0) return;
                pickupClick(slots.get(slotId), action, player);
            }
        } else if (clickType == ClickType.SWAP && (button >= 0 && button < 9 || button == Inventory.SLOT_OFFHAND)) {
            swapClick(slots.get(slotId), button, inventory, player);
        } else if (clickType == ClickType.CLONE && player.hasInfiniteMaterials() && getCarried().isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            if (slot.hasItem()) setCarried(slot.getItem().copyWithCount(slot.getItem().getMaxStackSize()));
        } else if (clickType == ClickType.THROW && getCarried().isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            int amount = button == 0 ? 1 : slot.getItem().getCount();
            player.drop(slot.safeTake(amount, Integer.MAX_VALUE, player), true);
        } else if (clickType == ClickType.PICKUP_ALL && slotId >= 0) {
            pickupAll(slots.get(slotId), button, player);
        }
    }

    private void pickupClick(Slot slot, ClickAction action, Player player) {
        ItemStack slotStack = slot.getItem();
        ItemStack carriedStack = getCarried();
        if (tryItemClickBehaviourOverride(player, action, slot, slotStack, carriedStack)) return;
        if (slotStack.isEmpty()) {
            if (!carriedStack.isEmpty()) {
                int amount = action == ClickAction.PRIMARY ? carriedStack.getCount() : 1;
                setCarried(slot.safeInsert(carriedStack, amount));
            }
        } else if (slot.mayPickup(player)) {
            if (carriedStack.isEmpty()) {
                int amount = action == ClickAction.PRIMARY ? slotStack.getCount() : (slotStack.getCount() + 1) / 2;
                slot.tryRemove(amount, Integer.MAX_VALUE, player).ifPresent(taken -> {
                    setCarried(taken);
                    slot.onTake(player, taken);
                });
            } else if (slot.mayPlace(carriedStack)) {
                if (ItemStack.isSameItemSameComponents(slotStack, carriedStack)) {
                    int amount = action == ClickAction.PRIMARY ? carriedStack.getCount() : 1;
                    setCarried(slot.safeInsert(carriedStack, amount));
                } else if (carriedStack.getCount() <= slot.getMaxStackSize(carriedStack)) {
                    setCarried(slotStack);
                    slot.setByPlayer(carriedStack);
                }
            } else if (ItemStack.isSameItemSameComponents(slotStack, carriedStack)) {
                Optional<ItemStack> taken = slot.tryRemove(slotStack.getCount(),
                        carriedStack.getMaxStackSize() - carriedStack.getCount(), player);
                taken.ifPresent(stack -> {
                    carriedStack.grow(stack.getCount());
                    slot.onTake(player, stack);
                });
            }
        }
        slot.setChanged();
    }

    private void swapClick(Slot slot, int button, Inventory inventory, Player player) {
        ItemStack inventoryStack = inventory.getItem(button);
        ItemStack slotStack = slot.getItem();
        if (inventoryStack.isEmpty() && slotStack.isEmpty()) return;
        if (inventoryStack.isEmpty()) {
            if (slot.mayPickup(player)) {
                inventory.setItem(button, slotStack);
                slot.onSwapCraft(slotStack.getCount());
                slot.setByPlayer(ItemStack.EMPTY);
                slot.onTake(player, slotStack);
            }
        } else if (slotStack.isEmpty()) {
            if (slot.mayPlace(inventoryStack)) {
                int max = slot.getMaxStackSize(inventoryStack);
                if (inventoryStack.getCount() > max) {
                    slot.setByPlayer(inventoryStack.split(max));
                } else {
                    inventory.setItem(button, ItemStack.EMPTY);
                    slot.setByPlayer(inventoryStack);
                }
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(inventoryStack)) {
            int max = slot.getMaxStackSize(inventoryStack);
            if (inventoryStack.getCount() > max) {
                slot.setByPlayer(inventoryStack.split(max));
                slot.onTake(player, slotStack);
                if (!inventory.add(slotStack)) player.drop(slotStack, true);
            } else {
                inventory.setItem(button, slotStack);
                slot.setByPlayer(inventoryStack);
                slot.onTake(player, slotStack);
            }
        }
    }

    private void pickupAll(Slot clicked, int button, Player player) {
        ItemStack carriedStack = getCarried();
        if (carriedStack.isEmpty() || clicked.hasItem() && clicked.mayPickup(player)) return;
        int start = button == 0 ? 0 : slots.size() - 1;
        int step = button == 0 ? 1 : -1;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = start; i >= 0 && i < slots.size() && carriedStack.getCount() < carriedStack.getMaxStackSize(); i += step) {
                Slot slot = slots.get(i);
                if (slot.hasItem() && canItemQuickReplace(slot, carriedStack, true) && slot.mayPickup(player)
                        && canTakeItemForPickAll(carriedStack, slot)) {
                    ItemStack stack = slot.getItem();
                    // Full stacks are only taken on the second pass.
                    if (pass != 0 || stack.getCount() != stack.getMaxStackSize()) {
                        ItemStack taken = slot.safeTake(stack.getCount(), carriedStack.getMaxStackSize() - carriedStack.getCount(), player);
                        carriedStack.grow(taken.getCount());
                    }
                }
            }
        }
    }

    private void doQuickCraft(int slotId, int button, Player player) {
        int previousStatus = quickcraftStatus;
        quickcraftStatus = getQuickcraftHeader(button);
        if ((previousStatus != QUICKCRAFT_HEADER_CONTINUE || quickcraftStatus != QUICKCRAFT_HEADER_END)
                && previousStatus != quickcraftStatus) {
            resetQuickCraft();
        } else if (getCarried().isEmpty()) {
            resetQuickCraft();
        } else if (quickcraftStatus == QUICKCRAFT_HEADER_START) {
            quickcraftType = getQuickcraftType(button);
            if (isValidQuickcraftType(quickcraftType, player)) {
                quickcraftStatus = QUICKCRAFT_HEADER_CONTINUE;
                quickcraftSlots.clear();
            } else {
                resetQuickCraft();
            }
        } else if (quickcraftStatus == QUICKCRAFT_HEADER_CONTINUE) {
            Slot slot = slots.get(slotId);
            ItemStack carriedStack = getCarried();
            if (canItemQuickReplace(slot, carriedStack, true) && slot.mayPlace(carriedStack)
                    && (quickcraftType == QUICKCRAFT_TYPE_CLONE || carriedStack.getCount() > quickcraftSlots.size())
                    && canDragTo(slot)) {
                quickcraftSlots.add(slot);
            }
        } else if (quickcraftStatus == QUICKCRAFT_HEADER_END) {
            if (!quickcraftSlots.isEmpty()) {
                if (quickcraftSlots.size() == 1) {
                    int index = quickcraftSlots.iterator().next().index;
                    int type = quickcraftType;
                    resetQuickCraft();
                    doClick(index, type, ClickType.PICKUP, player);
                    return;
                }
                ItemStack dragged = getCarried().copy();
                int remaining = getCarried().getCount();
                for (Slot slot : quickcraftSlots) {
                    ItemStack carriedStack = getCarried();
                    if (canItemQuickReplace(slot, carriedStack, true) && slot.mayPlace(carriedStack)
                            && (quickcraftType == QUICKCRAFT_TYPE_CLONE || carriedStack.getCount() >= quickcraftSlots.size())
                            && canDragTo(slot)) {
                        int existing = slot.hasItem() ? slot.getItem().getCount() : 0;
                        int max = Math.min(dragged.getMaxStackSize(), slot.getMaxStackSize(dragged));
                        int placed = Math.min(getQuickCraftPlaceCount(quickcraftSlots, quickcraftType, dragged) + existing, max);
                        remaining -= placed - existing;
                        slot.setByPlayer(dragged.copyWithCount(placed));
                    }
                }
                dragged.setCount(remaining);
                setCarried(dragged);
            }
            resetQuickCraft();
        } else {
            resetQuickCraft();
        }
    }

    private boolean tryItemClickBehaviourOverride(Player player, ClickAction action, Slot slot, ItemStack clicked,
                                                  ItemStack carriedStack) {
        if (carriedStack.overrideStackedOnOther(slot, action, player)) return true;
        return clicked.overrideOtherStackedOnMe(carriedStack, slot, action, player, createCarriedSlotAccess());
    }

    private SlotAccess createCarriedSlotAccess() {
        return new SlotAccess() {
            @Override
            public ItemStack get() {
                return getCarried();
            }

            @Override
            public boolean set(ItemStack stack) {
                setCarried(stack);
                return true;
            }
        };
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    public boolean canDragTo(Slot slot) {
        return true;
    }

    /** Server side: the cursor stack goes back into the inventory (or is dropped if the player is gone). */
    public void removed(Player player) {
        if (player instanceof ServerPlayer && !getCarried().isEmpty()) {
            dropOrPlaceInInventory(player, getCarried());
            setCarried(ItemStack.EMPTY);
        }
    }

    /**
     * Drops the stack whenever the player is removed, a dimension change included, and otherwise
     * puts it back even for a disconnected server player; Minecraft instead skips the drop on a
     * dimension change and drops for a disconnected player.
     */
    private static void dropOrPlaceInInventory(Player player, ItemStack stack) {
        if (player.isRemoved()) player.drop(stack, false);
        else if (player instanceof ServerPlayer) player.getInventory().placeItemBackInInventory(stack);
    }

    /**
     * Uses the same simplified removed-or-not test as dropOrPlaceInInventory, so a dimension
     * change drops the contents and a disconnected player's contents go back into the inventory,
     * unlike Minecraft.
     */
    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (player.isRemoved()) player.drop(stack, false);
            else if (player instanceof ServerPlayer) player.getInventory().placeItemBackInInventory(stack);
        }
    }

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    /** Client side: a slot update from the server. */
    public void setItem(int slotId, int stateId, ItemStack stack) {
        getSlot(slotId).set(stack);
        this.stateId = stateId;
    }

    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size() && i < slots.size(); i++) getSlot(i).set(items.get(i));
        this.carried = carried;
        this.stateId = stateId;
    }

    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    /** Moves stack into slots [start, end): first onto matching stacks, then into the first empty slot. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        int i = reverse ? end - 1 : start;
        if (stack.isStackable()) {
            while (!stack.isEmpty() && (reverse ? i >= start : i < end)) {
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (!target.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    int total = target.getCount() + stack.getCount();
                    int max = slot.getMaxStackSize(target);
                    if (total <= max) {
                        stack.setCount(0);
                        target.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (target.getCount() < max) {
                        stack.shrink(max - target.getCount());
                        target.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }

    public static int getQuickcraftType(int button) {
        return button >> 2 & 3;
    }

    public static int getQuickcraftHeader(int button) {
        return button & 3;
    }

    public static int getQuickcraftMask(int header, int type) {
        return header & 3 | (type & 3) << 2;
    }

    public static boolean isValidQuickcraftType(int type, Player player) {
        return type == QUICKCRAFT_TYPE_CHARITABLE || type == QUICKCRAFT_TYPE_GREEDY
                || type == QUICKCRAFT_TYPE_CLONE && player.hasInfiniteMaterials();
    }

    protected void resetQuickCraft() {
        quickcraftStatus = 0;
        quickcraftSlots.clear();
    }

    public static boolean canItemQuickReplace(Slot slot, ItemStack stack, boolean stackSizeMatters) {
        boolean empty = slot == null || !slot.hasItem();
        if (!empty && ItemStack.isSameItemSameComponents(stack, slot.getItem())) {
            return slot.getItem().getCount() + (stackSizeMatters ? 0 : stack.getCount()) <= stack.getMaxStackSize();
        }
        return empty;
    }

    public static int getQuickCraftPlaceCount(Set<Slot> slots, int type, ItemStack stack) {
        return switch (type) {
            case QUICKCRAFT_TYPE_CHARITABLE -> stack.getCount() / slots.size();
            case QUICKCRAFT_TYPE_GREEDY -> 1;
            case QUICKCRAFT_TYPE_CLONE -> stack.getMaxStackSize();
            default -> stack.getCount();
        };
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public int getStateId() {
        return stateId;
    }

    public int incrementStateId() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }
}
