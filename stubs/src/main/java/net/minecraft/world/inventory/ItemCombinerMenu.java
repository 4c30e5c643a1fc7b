// Stand-in for Minecraft's ItemCombinerMenu: two inputs and a result (slots 0, 1, 2) plus the player inventory (3-38).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ItemCombinerMenu extends AbstractContainerMenu {
    private static final int INVENTORY_SLOTS_PER_ROW = 9;
    private static final int INVENTORY_ROWS = 3;
    protected final ContainerLevelAccess access;
    protected final Player player;
    protected final Container inputSlots;
    protected final ResultContainer resultSlots = new ResultContainer();
    private final int resultSlotIndex = 2;

    protected ItemCombinerMenu(MenuType<?> type, int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(type, containerId);
        this.access = access;
        this.player = inventory.player;
        this.inputSlots = new SimpleContainer(2) {
            @Override
            public void setChanged() {
                super.setChanged();
                ItemCombinerMenu.this.slotsChanged(this);
            }
        };
        // Slot positions are fixed here rather than taken from a per-menu slot definition as in
        // vanilla, so every subclass gets this layout.
        addSlot(new Slot(inputSlots, 0, 27, 47));
        addSlot(new Slot(inputSlots, 1, 76, 47));
        addSlot(new Slot(resultSlots, 0, 134, 47) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public boolean mayPickup(Player player) {
                return ItemCombinerMenu.this.mayPickup(player, hasItem());
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                ItemCombinerMenu.this.onTake(player, stack);
            }
        });
        for (int row = 0; row < INVENTORY_ROWS; row++) {
            for (int column = 0; column < INVENTORY_SLOTS_PER_ROW; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < INVENTORY_SLOTS_PER_ROW; column++) {
            addSlot(new Slot(inventory, column, 8 + column * 18, 142));
        }
    }

    protected abstract boolean mayPickup(Player player, boolean hasStack);

    protected abstract void onTake(Player player, ItemStack stack);

    protected abstract boolean isValidBlock(BlockState state);

    public abstract void createResult();

    @Override
    public void slotsChanged(Container container) {
        super.slotsChanged(container);
        if (container == inputSlots) createResult();
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        access.execute((level, pos) -> clearContainer(player, inputSlots));
    }

    @Override
    public boolean stillValid(Player player) {
        return access.evaluate((level, pos) -> isValidBlock(level.getBlockState(pos))
                && player.canInteractWithBlock(pos, 4.0), true);
    }

    public int getResultSlot() {
        return resultSlotIndex;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack source = slot.getItem();
        ItemStack original = source.copy();
        int inventoryStart = resultSlotIndex + 1;
        int hotbarStart = inventoryStart + 27;
        int end = hotbarStart + 9;
        if (index == resultSlotIndex) {
            if (!moveItemStackTo(source, inventoryStart, end, true)) return ItemStack.EMPTY;
            slot.onQuickCraft(source, original);
        } else if (index < resultSlotIndex) {
            if (!moveItemStackTo(source, inventoryStart, end, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(source, 0, resultSlotIndex, false)) {
            if (index < hotbarStart) {
                if (!moveItemStackTo(source, hotbarStart, end, false)) return ItemStack.EMPTY;
            } else if (!moveItemStackTo(source, inventoryStart, hotbarStart, false)) {
                return ItemStack.EMPTY;
            }
        }
        if (source.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        if (source.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, source);
        return original;
    }
}
