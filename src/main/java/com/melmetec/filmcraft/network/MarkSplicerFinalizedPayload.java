/*
 * Carries a finalized flag for a reel in a splicer, located by a container id and a slot index and
 * identified by the reel's UUID. The wire layout is two VarInts, a 16-byte UUID and a boolean, and
 * the reading constructor must match that order.
 */
package com.melmetec.filmcraft.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MarkSplicerFinalizedPayload(
        int containerId,
        int slot,
        UUID reelId,
        boolean finalized
) implements CustomPacketPayload {
    public static final Type<MarkSplicerFinalizedPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("filmcraft", "mark_splicer_finalized")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, MarkSplicerFinalizedPayload> STREAM_CODEC =
            CustomPacketPayload.codec(MarkSplicerFinalizedPayload::write, MarkSplicerFinalizedPayload::new);

    private MarkSplicerFinalizedPayload(RegistryFriendlyByteBuf buffer) {
        // Reads in the same order write uses: container id, slot, UUID, flag.
        this(
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readUUID(),
                buffer.readBoolean()
        );
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // A container id of 0 is a valid VarInt and costs one byte, as does any value from 0 to
        // 127.
        buffer.writeVarInt(this.containerId);
        buffer.writeVarInt(this.slot);
        buffer.writeUUID(this.reelId);
        buffer.writeBoolean(this.finalized);
    }

    @Override
    public Type<MarkSplicerFinalizedPayload> type() {
        return TYPE;
    }
}
