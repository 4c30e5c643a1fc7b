/*
 * Streams a projector's audio to clients in slices. The dimension id and block position locate the
 * projector, reelId, streamSession and sourceNumber group the slices, and chunkIndex orders them
 * within a group. The last flag and totalSize go with each slice, and every field is written and
 * read in declaration order.
 */
package com.melmetec.filmcraft.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ServerProjectorAudioPayload(
        ResourceLocation dimension,
        BlockPos projectorPos,
        UUID reelId,
        long streamSession,
        int sourceNumber,
        int chunkIndex,
        boolean last,
        long totalSize,
        byte[] data
) implements CustomPacketPayload {
    /**
     * The same 24576-byte slice limit as the upload chunk applies here, and a larger data array is
     * refused on decode.
     */
    public static final int MAX_CHUNK = 24 * 1024;
    public static final Type<ServerProjectorAudioPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("filmcraft", "server_projector_audio"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerProjectorAudioPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ServerProjectorAudioPayload::write, ServerProjectorAudioPayload::new);

    private ServerProjectorAudioPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readResourceLocation(), buffer.readBlockPos(), buffer.readUUID(), buffer.readVarLong(),
                buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean(), buffer.readVarLong(), buffer.readByteArray(MAX_CHUNK));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeResourceLocation(dimension);
        buffer.writeBlockPos(projectorPos);
        buffer.writeUUID(reelId);
        // All four numeric fields are clamped, so negative values arrive as 0; for example, a
        // chunkIndex of -3 decodes as 0.
        buffer.writeVarLong(Math.max(0, streamSession));
        buffer.writeVarInt(Math.max(0, sourceNumber));
        buffer.writeVarInt(Math.max(0, chunkIndex));
        buffer.writeBoolean(last);
        buffer.writeVarLong(Math.max(0, totalSize));
        buffer.writeByteArray(data);
    }

    @Override
    public Type<ServerProjectorAudioPayload> type() {
        return TYPE;
    }
}
