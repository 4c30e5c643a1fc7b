/*
 * Names one reel by UUID for a delete-folder request. The UUID is the payload's only content and
 * is written as two longs, 16 bytes in all.
 */
package com.melmetec.filmcraft.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DeleteReelFolderPayload(UUID reelId) implements CustomPacketPayload {
    /**
     * The filmcraft:delete_reel_folder id tells the receiver which codec to decode with.
     */
    public static final Type<DeleteReelFolderPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("filmcraft", "delete_reel_folder")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, DeleteReelFolderPayload> STREAM_CODEC =
            CustomPacketPayload.codec(DeleteReelFolderPayload::write, DeleteReelFolderPayload::new);

    /**
     * Reads exactly the 16 bytes that write produced.
     */
    private DeleteReelFolderPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readUUID());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(this.reelId);
    }

    @Override
    public Type<DeleteReelFolderPayload> type() {
        return TYPE;
    }
}
