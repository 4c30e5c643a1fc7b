/*
 * Network payload carrying one chunk of a source's audio bytes within a splicer session,
 * identified by session, reel and source number. The chunk index, last flag and total size let the
 * receiver reassemble the stream. The buffer constructor and write form the codec and must keep
 * the same field order.
 */
package com.melmetec.filmcraft.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ServerSplicerAudioPayload(
        UUID session,
        UUID reelId,
        int sourceNumber,
        int chunkIndex,
        boolean last,
        long totalSize,
        byte[] data
) implements CustomPacketPayload {
    /**
     * 24576 bytes per chunk; readByteArray rejects anything longer, so senders must split data to
     * this size.
     */
    public static final int MAX_CHUNK = 24 * 1024;
    public static final Type<ServerSplicerAudioPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("filmcraft", "server_splicer_audio")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerSplicerAudioPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ServerSplicerAudioPayload::write, ServerSplicerAudioPayload::new);

    private ServerSplicerAudioPayload(RegistryFriendlyByteBuf buffer) {
        this(
                buffer.readUUID(),
                buffer.readUUID(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readVarLong(),
                buffer.readByteArray(MAX_CHUNK)
        );
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(session);
        buffer.writeUUID(reelId);
        // Negative counts are clamped to 0 before VarInt encoding, so the reader never sees them.
        buffer.writeVarInt(Math.max(0, sourceNumber));
        buffer.writeVarInt(Math.max(0, chunkIndex));
        buffer.writeBoolean(last);
        buffer.writeVarLong(Math.max(0, totalSize));
        buffer.writeByteArray(data);
    }

    @Override
    public Type<ServerSplicerAudioPayload> type() {
        return TYPE;
    }
}
