/*
 * Network payload returning one PNG-encoded frame for a splicer session. It carries the same
 * requestId and globalFrame fields as ServerSplicerFrameRequestPayload, alongside the image bytes.
 * Reader and writer keep the same field order.
 */
package com.melmetec.filmcraft.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ServerSplicerFramePayload(UUID session, long requestId, int globalFrame, byte[] png) implements CustomPacketPayload {
    /**
     * Reading rejects PNG data over 1048576 bytes.
     */
    public static final int MAX_FRAME_BYTES = 1024 * 1024;
    public static final Type<ServerSplicerFramePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("filmcraft", "server_splicer_frame")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerSplicerFramePayload> STREAM_CODEC =
            CustomPacketPayload.codec(ServerSplicerFramePayload::write, ServerSplicerFramePayload::new);

    private ServerSplicerFramePayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readUUID(), buffer.readVarLong(), buffer.readInt(), buffer.readByteArray(MAX_FRAME_BYTES));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(session);
        // requestId is clamped to 0 or more, while globalFrame is a fixed int, so negative frame
        // numbers arrive unchanged.
        buffer.writeVarLong(Math.max(0, requestId));
        buffer.writeInt(globalFrame);
        buffer.writeByteArray(png);
    }

    @Override
    public Type<ServerSplicerFramePayload> type() {
        return TYPE;
    }
}
