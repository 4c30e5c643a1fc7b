/*
 * Sends a single offhand flag with a request to equip a camera on the head. The payload is one
 * boolean byte, and the private constructor and write mirror each other.
 */
package com.melmetec.filmcraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record EquipCameraOnHeadPayload(boolean offhand) implements CustomPacketPayload {
    public static final Type<EquipCameraOnHeadPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("filmcraft", "equip_camera_on_head")
    );

    /**
     * The codec is built from write and the private constructor, so no other code needs to know
     * the byte layout.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EquipCameraOnHeadPayload> STREAM_CODEC =
            CustomPacketPayload.codec(EquipCameraOnHeadPayload::write, EquipCameraOnHeadPayload::new);

    private EquipCameraOnHeadPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(this.offhand);
    }

    @Override
    public Type<EquipCameraOnHeadPayload> type() {
        return TYPE;
    }
}
