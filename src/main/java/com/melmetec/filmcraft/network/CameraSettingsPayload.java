/*
 * Carries camera settings (composition, frame rate, focal length, timer state and seconds, and
 * single-shot mode), addressed by a camera stand entity id and an inventory slot. Every int is
 * sent as a VarInt and every flag as one byte, in the declared component order. The reading
 * constructor and write must keep that order, because swapping any pair would shift every later
 * field.
 */
package com.melmetec.filmcraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CameraSettingsPayload(
        int cameraStandId,
        int inventorySlot,
        int composition,
        int framesPerSecond,
        int focalLength,
        boolean timerActive,
        int timerSeconds,
        boolean singleShot
) implements CustomPacketPayload {
    public static final Type<CameraSettingsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("filmcraft", "camera_settings")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, CameraSettingsPayload> STREAM_CODEC =
            CustomPacketPayload.codec(CameraSettingsPayload::write, CameraSettingsPayload::new);

    /**
     * Java evaluates the arguments left to right, so these reads consume the buffer in component
     * order.
     */
    private CameraSettingsPayload(RegistryFriendlyByteBuf buffer) {
        this(
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readVarInt(),
                buffer.readBoolean()
        );
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.cameraStandId);
        buffer.writeVarInt(this.inventorySlot);
        // A VarInt keeps small values short: a frame rate of 24 takes one byte, while any negative
        // value takes five.
        buffer.writeVarInt(this.composition);
        buffer.writeVarInt(this.framesPerSecond);
        buffer.writeVarInt(this.focalLength);
        // The timer flag and its seconds are sent separately, so timerSeconds is written even when
        // timerActive is false.
        buffer.writeBoolean(this.timerActive);
        buffer.writeVarInt(this.timerSeconds);
        buffer.writeBoolean(this.singleShot);
    }

    @Override
    public Type<CameraSettingsPayload> type() {
        return TYPE;
    }
}
