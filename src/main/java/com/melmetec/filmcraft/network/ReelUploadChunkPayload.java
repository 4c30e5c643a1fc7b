/*
 * Carries one slice of a reel upload, tagged with its transfer id, its position index and a flag
 * marking the final slice. Each slice also carries the total size of the whole upload.
 */
package com.melmetec.filmcraft.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ReelUploadChunkPayload(UUID transferId, int index, boolean last,
                                     long totalSize, byte[] data) implements CustomPacketPayload {
    /**
     * 24 × 1024 = 24576 bytes, and decoding rejects a longer array. Data must be split into slices
     * no larger than this; for example, 100000 bytes becomes four full slices and a fifth of 1696
     * bytes.
     */
    public static final int MAX_CHUNK = 24 * 1024;
    public static final Type<ReelUploadChunkPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("filmcraft", "reel_upload_chunk"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ReelUploadChunkPayload> STREAM_CODEC = CustomPacketPayload.codec(ReelUploadChunkPayload::write, ReelUploadChunkPayload::new);

    private ReelUploadChunkPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readUUID(), buffer.readVarInt(), buffer.readBoolean(), buffer.readVarLong(), buffer.readByteArray(MAX_CHUNK));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(transferId);
        buffer.writeVarInt(index);
        buffer.writeBoolean(last);
        // Only totalSize is clamped to 0 when negative. The index is written exactly as given.
        buffer.writeVarLong(Math.max(0, totalSize));
        buffer.writeByteArray(data);
    }

    @Override
    public Type<ReelUploadChunkPayload> type() {
        return TYPE;
    }
}
