/*
 * Pairs a target entity id, sent as a VarInt, with the headCamera flag. The buffer constructor
 * reads the two back in the order write emits them.
 */
package com.melmetec.filmcraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RemoteVideoShutterPayload(int targetEntityId, boolean headCamera) implements CustomPacketPayload {
    public static final Type<RemoteVideoShutterPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("filmcraft", "remote_video_shutter"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoteVideoShutterPayload> STREAM_CODEC = CustomPacketPayload.codec(RemoteVideoShutterPayload::write, RemoteVideoShutterPayload::new);

    private RemoteVideoShutterPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readVarInt(), buffer.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // A VarInt keeps small entity ids to one or two bytes. Negative ids still encode, but take
        // the full five bytes.
        buffer.writeVarInt(targetEntityId);
        buffer.writeBoolean(headCamera);
    }

    @Override
    public Type<RemoteVideoShutterPayload> type() {
        return TYPE;
    }
}
