/*
 * Defines a payload with a single boolean, active, under the filmcraft:viewfinder_pose_request
 * type id. The codec writes and reads only that flag, so write and the reading constructor must
 * stay in the same order.
 */
package com.melmetec.filmcraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ViewfinderPoseRequestPayload(boolean active) implements CustomPacketPayload {
    /**
     * This id must differ from the viewfinder_pose_state id, which carries the same flag together
     * with a player UUID.
     */
    public static final Type<ViewfinderPoseRequestPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("filmcraft", "viewfinder_pose_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ViewfinderPoseRequestPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ViewfinderPoseRequestPayload::write, ViewfinderPoseRequestPayload::new);

    private ViewfinderPoseRequestPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(this.active);
    }

    @Override
    public Type<ViewfinderPoseRequestPayload> type() {
        return TYPE;
    }
}
