/*
 * Network payload asking for one frame at globalFrame in a splicer session. It names a primary
 * reel, source and source frame, an optional donor reel, source and frame flagged by hasDonor, a
 * blend factor, and a fade colour with an amount. On write, counts are clamped to 0 or more and
 * both factors to 0..1; the buffer constructor reads fields in the same order.
 */
package com.melmetec.filmcraft.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ServerSplicerFrameRequestPayload(
        UUID session,
        long requestId,
        int globalFrame,
        UUID reelId,
        int sourceNumber,
        int sourceFrame,
        boolean hasDonor,
        UUID donorReelId,
        int donorSourceNumber,
        int donorSourceFrame,
        float blend,
        int fadeColor,
        float fadeAmount
) implements CustomPacketPayload {
    /**
     * Written in place of a null donorReelId, so the donor UUID field is always present on the
     * wire.
     */
    public static final UUID NONE = new UUID(0L, 0L);
    public static final Type<ServerSplicerFrameRequestPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("filmcraft", "server_splicer_frame_request")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerSplicerFrameRequestPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ServerSplicerFrameRequestPayload::write, ServerSplicerFrameRequestPayload::new);

    private ServerSplicerFrameRequestPayload(RegistryFriendlyByteBuf buffer) {
        this(
                buffer.readUUID(),
                buffer.readVarLong(),
                buffer.readInt(),
                buffer.readUUID(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readUUID(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readFloat(),
                buffer.readInt(),
                buffer.readFloat()
        );
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(session);
        buffer.writeVarLong(Math.max(0, requestId));
        buffer.writeInt(globalFrame);
        buffer.writeUUID(reelId);
        buffer.writeVarInt(Math.max(0, sourceNumber));
        buffer.writeVarInt(Math.max(0, sourceFrame));
        // Donor fields are written even when hasDonor is false, so the layout stays fixed for the
        // reader.
        buffer.writeBoolean(hasDonor);
        buffer.writeUUID(donorReelId == null ? NONE : donorReelId);
        buffer.writeVarInt(Math.max(0, donorSourceNumber));
        buffer.writeVarInt(Math.max(0, donorSourceFrame));
        // Both factors are clamped, so 1.5 arrives as 1.0 and -0.2 as 0.0.
        buffer.writeFloat(Math.max(0f, Math.min(1f, blend)));
        // The colour is sent as a raw int with no clamping.
        buffer.writeInt(fadeColor);
        buffer.writeFloat(Math.max(0f, Math.min(1f, fadeAmount)));
    }

    @Override
    public Type<ServerSplicerFrameRequestPayload> type() {
        return TYPE;
    }
}
