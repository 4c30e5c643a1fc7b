// Stand-in for Minecraft's InventoryMenu: the player's own menu (result 0, 2x2 grid 1-4, armor 5-8, main 9-35, hotbar 36-44, offhand 45).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public class InventoryMenu extends AbstractContainerMenu {
    public static final int RESULT_SLOT = 0;
    public static final int CRAFT_SLOT_START = 1;
    public static final int CRAFT_SLOT_END = 5;
    public static final int ARMOR_SLOT_START = 5;
    public static final int ARMOR_SLOT_END = 9;
    public static final int INV_SLOT_START = 9;
    public static final int INV_SLOT_END = 36;
    public static final int USE_ROW_SLOT_START = 36;
    public static final int USE_ROW_SLOT_END = 45;
    public static final int SHIELD_SLOT = 45;

    public final boolean active;
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final ResultContainer resultSlots = new ResultContainer();
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.active = active;
        this.owner = owner;
        addSlot(new ResultSlot(inventory.player, craftSlots, resultSlots, 0, 154, 28));
        for (int row = 0; row < 2; row++) {
            for (int column = 0; column < 2; column++) {
                addSlot(new Slot(craftSlots, column + row * 2, 98 + column * 18, 18 + row * 18));
            }
        }
        // Head first: inventory slots 39 (head) down to 36 (feet).
        for (int i = 0; i < 4; i++) addSlot(new ArmorSlot(inventory, 39 - i, 8, 8 + i * 18));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + (row + 1) * 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, 8 + column * 18, 142));
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    /** The server fills the result slot from the recipes when the grid changes, as vanilla's crafting menus do. */
    @Override
    public void slotsChanged(Container container) {
        // Unlike vanilla, this doesn't check that the player may use the matched recipe, and it
        // doesn't send the new result slot to the client itself.
        if (container == craftSlots && !owner.level().isClientSide) {
            CraftingInput input = craftSlots.asCraftInput();
            resultSlots.setItem(0, owner.level().getRecipeManager().getRecipeFor(input, owner.level())
                    .map(recipe -> recipe.assemble(input, owner.level().registryAccess())).orElse(ItemStack.EMPTY));
        }
        super.slotsChanged(container);
    }

    public CraftingContainer getCraftSlots() {
        return craftSlots;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        resultSlots.clearContent();
        if (!player.level().isClientSide) clearContainer(player, craftSlots);
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack source = slot.getItem();
        ItemStack original = source.copy();
        if (index == RESULT_SLOT) {
            if (!moveItemStackTo(source, INV_SLOT_START, USE_ROW_SLOT_END, true)) return ItemStack.EMPTY;
            slot.onQuickCraft(source, original);
        } else if (index < INV_SLOT_START) {
            if (!moveItemStackTo(source, INV_SLOT_START, USE_ROW_SLOT_END, false)) return ItemStack.EMPTY;
        } else if (index < INV_SLOT_END) {
            if (!moveItemStackTo(source, USE_ROW_SLOT_START, USE_ROW_SLOT_END, false)) return ItemStack.EMPTY;
        } else if (index < USE_ROW_SLOT_END) {
            if (!moveItemStackTo(source, INV_SLOT_START, INV_SLOT_END, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(source, INV_SLOT_START, USE_ROW_SLOT_END, false)) {
            return ItemStack.EMPTY;
        }
        if (source.isEmpty()) slot.setByPlayer(ItemStack.EMPTY, original);
        else slot.setChanged();
        if (source.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, source);
        if (index == RESULT_SLOT) player.drop(source, false);
        return original;
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return slot.container != resultSlots && super.canTakeItemForPickAll(stack, slot);
    }

    /** Armor slot: one item; nothing is placed by clicks (the stand-in has no armor items); Curse of Binding locks it. */
    private final class ArmorSlot extends Slot {
        private ArmorSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            ItemStack stack = getItem();
            if (!stack.isEmpty() && !player.isCreative()
                    && EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE)) {
                return false;
            }
            return super.mayPickup(player);
        }
    }
}
