/*
 * Carries one chunk of a reel download: a transfer UUID that groups chunks, the chunk's index, a
 * last flag, the total size and the chunk's bytes. Fields are sent in component order, with
 * totalSize as a VarLong and data as a length-prefixed array, and the reading constructor mirrors
 * that order.
 */
package com.melmetec.filmcraft.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Because this is a record with a byte[] component, equals and hashCode compare the array by
 * reference, not by contents.
 */
public record ReelDownloadChunkPayload(UUID transferId, int index, boolean last, long totalSize,
                                       byte[] data) implements CustomPacketPayload {
    public static final Type<ReelDownloadChunkPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("filmcraft", "reel_download_chunk")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ReelDownloadChunkPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ReelDownloadChunkPayload::write, ReelDownloadChunkPayload::new);

    private ReelDownloadChunkPayload(RegistryFriendlyByteBuf buffer) {
        this(
                buffer.readUUID(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readVarLong(),
                buffer.readByteArray(24576)
        );
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(this.transferId);
        buffer.writeVarInt(this.index);
        buffer.writeBoolean(this.last);
        // Negative sizes are clamped before sending; for example, -1 is sent as 0, so the receiver
        // never reads a negative total.
        buffer.writeVarLong(Math.max(0L, this.totalSize));
        buffer.writeByteArray(this.data);
    }

    @Override
    public Type<ReelDownloadChunkPayload> type() {
        return TYPE;
    }
}
