/*
 * Pairs an offhand flag with a target entity id for a request to link a shutter button. The
 * boolean is written before the VarInt id, and the reading constructor consumes them in that same
 * order.
 */
package com.melmetec.filmcraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record LinkShutterButtonPayload(boolean offhand, int targetEntityId) implements CustomPacketPayload {
    public static final Type<LinkShutterButtonPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("filmcraft", "link_shutter_button")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, LinkShutterButtonPayload> STREAM_CODEC =
            CustomPacketPayload.codec(LinkShutterButtonPayload::write, LinkShutterButtonPayload::new);

    private LinkShutterButtonPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readBoolean(), buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(this.offhand);
        // An entity id is a runtime number rather than a saved UUID, so it only refers to an
        // entity while that entity is loaded.
        buffer.writeVarInt(this.targetEntityId);
    }

    @Override
    public Type<LinkShutterButtonPayload> type() {
        return TYPE;
    }
}
