// Stand-in for Exposure's ItemRenameMenu: renames the stack in one inventory slot, like an anvil without cost.
package io.github.mortuusars.exposure.world.inventory;

import io.github.mortuusars.exposure.Exposure;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemRenameMenu extends AbstractContainerMenu {
    public static final int MAX_NAME_LENGTH = 50;
    public static final int APPLY_BUTTON_ID = 0;

    protected final Inventory inventory;
    protected final int slot;
    protected final Item item;
    protected String itemName;
    protected ItemStack result = ItemStack.EMPTY;

    public ItemRenameMenu(int containerId, Inventory inventory, int slot) {
        super(Exposure.MenuTypes.ITEM_RENAME.get(), containerId);
        this.inventory = inventory;
        this.slot = slot;
        ItemStack stack = inventory.getItem(slot);
        this.item = stack.getItem();
        Component customName = stack.get(DataComponents.CUSTOM_NAME);
        this.itemName = customName == null ? "" : customName.getString();
        updateResult();
    }

    public static ItemRenameMenu fromBuffer(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        return new ItemRenameMenu(containerId, inventory, buffer.readInt());
    }

    public ItemStack getStack() {
        return inventory.getItem(slot);
    }

    public String getItemName() {
        return itemName;
    }

    public ItemStack getResult() {
        return result;
    }

    /** Takes a new name (filtered, at most 50 characters); false when it is refused or unchanged. */
    public boolean setItemName(String itemName) {
        String filtered = StringUtil.filterText(itemName);
        if (filtered.length() > MAX_NAME_LENGTH || filtered.equals(this.itemName)) {
            return false;
        }
        this.itemName = filtered;
        updateResult();
        return true;
    }

    /** The renamed copy of the slot's stack; a blank name removes the custom name. */
    public void updateResult() {
        ItemStack stack = getStack().copy();
        if (StringUtil.isBlank(itemName)) {
            stack.remove(DataComponents.CUSTOM_NAME);
        } else {
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(itemName));
        }
        result = stack;
    }

    /** Button 0 applies the new name to the stack in the slot. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id != APPLY_BUTTON_ID || !stillValid(player)) {
            return false;
        }
        updateResult();
        inventory.setItem(slot, result.copy());
        inventory.setChanged();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return player == inventory.player && player.isAlive() && getStack().is(item);
    }
}
