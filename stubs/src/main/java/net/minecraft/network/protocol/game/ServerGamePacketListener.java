// Stand-in for Minecraft's ServerGamePacketListener: what the server does with the game packets the mod relies on.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

public interface ServerGamePacketListener extends PacketListener {
    void handleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet);

    void handleCustomPayload(ServerboundCustomPayloadPacket packet);
}
