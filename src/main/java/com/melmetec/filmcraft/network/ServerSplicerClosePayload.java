/*
 * Network payload holding only a splicer session id. The codec writes and reads that single UUID,
 * so no other state travels with it.
 */
package com.melmetec.filmcraft.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ServerSplicerClosePayload(UUID session) implements CustomPacketPayload {
    public static final Type<ServerSplicerClosePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("filmcraft", "server_splicer_close")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerSplicerClosePayload> STREAM_CODEC =
            CustomPacketPayload.codec(ServerSplicerClosePayload::write, ServerSplicerClosePayload::new);

    private ServerSplicerClosePayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readUUID());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(session);
    }

    @Override
    public Type<ServerSplicerClosePayload> type() {
        return TYPE;
    }
}
