// Stand-in for Minecraft's menu ContainerListener: told about each changed slot and data value.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public interface ContainerListener {
    void slotChanged(AbstractContainerMenu menu, int slotIndex, ItemStack stack);

    void dataChanged(AbstractContainerMenu menu, int dataSlotIndex, int value);
}
