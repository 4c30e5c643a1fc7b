/*
 * Carries a video url to bind, with a camera stand entity id, an inventory slot and a pixelized
 * flag. The private constructor and write define the wire format, and STREAM_CODEC pairs them
 * directly, so both must handle the fields in the same order: two VarInts, the url string, then
 * one boolean.
 */
package com.melmetec.filmcraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BindInterplanarVideoPayload(int cameraStandId, int inventorySlot, String url,
                                          boolean pixelized) implements CustomPacketPayload {
    /**
     * The filmcraft:bind_interplanar_video id is what identifies this payload on the wire.
     */
    public static final Type<BindInterplanarVideoPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("filmcraft", "bind_interplanar_video")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, BindInterplanarVideoPayload> STREAM_CODEC =
            CustomPacketPayload.codec(BindInterplanarVideoPayload::write, BindInterplanarVideoPayload::new);

    private BindInterplanarVideoPayload(RegistryFriendlyByteBuf buffer) {
        // readUtf(2048) rejects any url longer than 2048 characters, which matches the write
        // limit.
        this(buffer.readVarInt(), buffer.readVarInt(), buffer.readUtf(2048), buffer.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.cameraStandId);
        buffer.writeVarInt(this.inventorySlot);
        // A url over 2048 characters fails to encode; it is not truncated.
        buffer.writeUtf(this.url, 2048);
        buffer.writeBoolean(this.pixelized);
    }

    @Override
    public Type<BindInterplanarVideoPayload> type() {
        return TYPE;
    }
}
