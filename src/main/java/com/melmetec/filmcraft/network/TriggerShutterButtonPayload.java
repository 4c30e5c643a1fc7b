/*
 * Defines a payload with a single boolean, offhand, under the filmcraft:trigger_shutter_button
 * type id. The codec writes and reads just that flag, so write and the reading constructor must
 * stay in step.
 */
package com.melmetec.filmcraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TriggerShutterButtonPayload(boolean offhand) implements CustomPacketPayload {
    /**
     * Receivers pick the codec by this id, so it has to be the same on both ends and different
     * from the ids of the other payloads.
     */
    public static final Type<TriggerShutterButtonPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("filmcraft", "trigger_shutter_button"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TriggerShutterButtonPayload> STREAM_CODEC =
            CustomPacketPayload.codec(TriggerShutterButtonPayload::write, TriggerShutterButtonPayload::new);

    private TriggerShutterButtonPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(this.offhand);
    }

    @Override
    public Type<TriggerShutterButtonPayload> type() {
        return TYPE;
    }
}
