/*
 * Defines a payload that pairs a player UUID with an active flag. The UUID is written as two longs
 * before the boolean, and the reading constructor consumes them in that same order, so adding a
 * field means changing write and the constructor together.
 */
package com.melmetec.filmcraft.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ViewfinderPoseStatePayload(UUID sourcePlayer, boolean active) implements CustomPacketPayload {
    public static final Type<ViewfinderPoseStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("filmcraft", "viewfinder_pose_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ViewfinderPoseStatePayload> STREAM_CODEC =
            CustomPacketPayload.codec(ViewfinderPoseStatePayload::write, ViewfinderPoseStatePayload::new);

    private ViewfinderPoseStatePayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readUUID(), buffer.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(this.sourcePlayer);
        buffer.writeBoolean(this.active);
    }

    @Override
    public Type<ViewfinderPoseStatePayload> type() {
        return TYPE;
    }
}
