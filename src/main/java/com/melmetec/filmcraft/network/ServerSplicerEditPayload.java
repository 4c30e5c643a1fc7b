package com.melmetec.filmcraft.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Network payload sending edit JSON for a reel to a splicer, addressed by container id, dimension
 * id and block position. The buffer constructor reads fields in the same order write emits them,
 * and null edit text is sent as an empty string.
 */
public record ServerSplicerEditPayload(
        int containerId,
        ResourceLocation dimension,
        BlockPos splicerPos,
        UUID reelId,
        String editJson
) implements CustomPacketPayload {
    /**
     * Same 262144-character cap as ServerSplicerClipPayload.MAX_EDIT_CHARS; reading rejects longer
     * text.
     */
    public static final int MAX_EDIT_CHARS = 256 * 1024;
    public static final Type<ServerSplicerEditPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("filmcraft", "server_splicer_edit")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerSplicerEditPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ServerSplicerEditPayload::write, ServerSplicerEditPayload::new);

    private ServerSplicerEditPayload(RegistryFriendlyByteBuf buffer) {
        this(
                buffer.readVarInt(),
                buffer.readResourceLocation(),
                buffer.readBlockPos(),
                buffer.readUUID(),
                buffer.readUtf(MAX_EDIT_CHARS)
        );
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // Unlike the counts in the other splicer payloads, containerId is written as given,
        // without clamping.
        buffer.writeVarInt(containerId);
        buffer.writeResourceLocation(dimension);
        buffer.writeBlockPos(splicerPos);
        buffer.writeUUID(reelId);
        buffer.writeUtf(editJson == null ? "" : editJson, MAX_EDIT_CHARS);
    }

    @Override
    public Type<ServerSplicerEditPayload> type() {
        return TYPE;
    }
}
