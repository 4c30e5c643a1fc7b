/*
 * Network payload naming one source of a reel within a splicer session, carrying the same session,
 * reelId and sourceNumber fields as ServerSplicerAudioPayload. Its buffer constructor reads the
 * fields in exactly the order write emits them.
 */
package com.melmetec.filmcraft.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ServerSplicerAudioRequestPayload(UUID session, UUID reelId, int sourceNumber)
        implements CustomPacketPayload {
    public static final Type<ServerSplicerAudioRequestPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("filmcraft", "server_splicer_audio_request")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerSplicerAudioRequestPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ServerSplicerAudioRequestPayload::write, ServerSplicerAudioRequestPayload::new);

    private ServerSplicerAudioRequestPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readUUID(), buffer.readUUID(), buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(session);
        buffer.writeUUID(reelId);
        // A negative source number is sent as 0.
        buffer.writeVarInt(Math.max(0, sourceNumber));
    }

    @Override
    public Type<ServerSplicerAudioRequestPayload> type() {
        return TYPE;
    }
}
