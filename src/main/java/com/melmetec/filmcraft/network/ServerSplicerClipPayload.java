/*
 * Network payload describing one clip in a splicer session: its position, reel and source, frame
 * count and per-frame duration, audio and colour flags, a last flag, PNG thumbnail bytes and edit
 * JSON text. The buffer constructor and write mirror each other field by field, and the size caps
 * are enforced when reading.
 */
package com.melmetec.filmcraft.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ServerSplicerClipPayload(
        UUID session,
        int ordinal,
        UUID reelId,
        int sourceNumber,
        int frameCount,
        long frameNanos,
        boolean hasAudio,
        boolean color,
        boolean last,
        byte[] thumbnailPng,
        String editJson
) implements CustomPacketPayload {
    /**
     * Reading rejects thumbnails over 524288 bytes and edit text over 262144 characters.
     */
    public static final int MAX_THUMBNAIL_BYTES = 512 * 1024;
    public static final int MAX_EDIT_CHARS = 256 * 1024;
    public static final Type<ServerSplicerClipPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("filmcraft", "server_splicer_clip")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerSplicerClipPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ServerSplicerClipPayload::write, ServerSplicerClipPayload::new);

    private ServerSplicerClipPayload(RegistryFriendlyByteBuf buffer) {
        this(
                buffer.readUUID(),
                buffer.readInt(),
                buffer.readUUID(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarLong(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readByteArray(MAX_THUMBNAIL_BYTES),
                buffer.readUtf(MAX_EDIT_CHARS)
        );
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(session);
        buffer.writeInt(ordinal);
        buffer.writeUUID(reelId);
        buffer.writeVarInt(Math.max(0, sourceNumber));
        buffer.writeVarInt(Math.max(0, frameCount));
        // Clamped to at least 1, so a frameNanos of 0 arrives as 1 and never as zero.
        buffer.writeVarLong(Math.max(1, frameNanos));
        buffer.writeBoolean(hasAudio);
        buffer.writeBoolean(color);
        buffer.writeBoolean(last);
        // A null thumbnail goes out as an empty array and null edit text as an empty string; the
        // receiver gets empty values, never null.
        buffer.writeByteArray(thumbnailPng == null ? new byte[0] : thumbnailPng);
        buffer.writeUtf(editJson == null ? "" : editJson, MAX_EDIT_CHARS);
    }

    @Override
    public Type<ServerSplicerClipPayload> type() {
        return TYPE;
    }
}
