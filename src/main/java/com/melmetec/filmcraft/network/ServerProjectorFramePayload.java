/*
 * Sends one encoded frame of a projector's picture to clients, keyed like the audio payload by
 * dimension, block position, reel id and stream session. The frame is placed by timelineFrame,
 * sourceNumber and frameInSource. The ended and colorFilm booleans come ahead of the image bytes
 * held in png, and fields are read in the same order write emits them.
 */
package com.melmetec.filmcraft.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ServerProjectorFramePayload(
        ResourceLocation dimension,
        BlockPos projectorPos,
        UUID reelId,
        long streamSession,
        long timelineFrame,
        int sourceNumber,
        int frameInSource,
        boolean ended,
        boolean colorFilm,
        byte[] png
) implements CustomPacketPayload {
    /**
     * 1024 × 1024 = 1048576 bytes is the largest image array the decoder accepts. A frame must fit
     * within this before it is sent, since only decoding enforces the limit.
     */
    public static final int MAX_FRAME_BYTES = 1024 * 1024;
    public static final Type<ServerProjectorFramePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("filmcraft", "server_projector_frame"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerProjectorFramePayload> STREAM_CODEC =
            CustomPacketPayload.codec(ServerProjectorFramePayload::write, ServerProjectorFramePayload::new);

    private ServerProjectorFramePayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readResourceLocation(), buffer.readBlockPos(), buffer.readUUID(), buffer.readVarLong(),
                buffer.readVarLong(), buffer.readVarInt(), buffer.readVarInt(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readByteArray(MAX_FRAME_BYTES));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeResourceLocation(dimension);
        buffer.writeBlockPos(projectorPos);
        buffer.writeUUID(reelId);
        buffer.writeVarLong(Math.max(0, streamSession));
        // timelineFrame and the two int fields are clamped like streamSession, so a negative frame
        // number is sent as 0.
        buffer.writeVarLong(Math.max(0, timelineFrame));
        buffer.writeVarInt(Math.max(0, sourceNumber));
        buffer.writeVarInt(Math.max(0, frameInSource));
        buffer.writeBoolean(ended);
        buffer.writeBoolean(colorFilm);
        buffer.writeByteArray(png);
    }

    @Override
    public Type<ServerProjectorFramePayload> type() {
        return TYPE;
    }
}
