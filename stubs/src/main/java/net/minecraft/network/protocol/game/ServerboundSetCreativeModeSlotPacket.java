// Stand-in for Minecraft's ServerboundSetCreativeModeSlotPacket: a creative-mode player puts a stack into an inventory-menu slot.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ServerboundSetCreativeModeSlotPacket(short slotNum, ItemStack itemStack) implements Packet<ServerGamePacketListener> {
    public ServerboundSetCreativeModeSlotPacket(int slotNum, ItemStack itemStack) {
        this((short) slotNum, itemStack);
    }

    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleSetCreativeModeSlot(this);
    }
}
