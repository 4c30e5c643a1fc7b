/*
 * Defines a payload that carries an entity id and two rotation angles for a camera stand. The id
 * is encoded as a VarInt and the angles as raw floats, yRot first and xRot second, in the order
 * write emits them and the constructor reads them. Swapping the two float reads would silently
 * exchange the angles.
 */
package com.melmetec.filmcraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TurnCameraStandPayload(int entityId, float yRot, float xRot) implements CustomPacketPayload {
    public static final Type<TurnCameraStandPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("filmcraft", "turn_camera_stand"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TurnCameraStandPayload> STREAM_CODEC =
            CustomPacketPayload.codec(TurnCameraStandPayload::write, TurnCameraStandPayload::new);

    private TurnCameraStandPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readVarInt(), buffer.readFloat(), buffer.readFloat());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // A VarInt keeps small entity ids short on the wire; negative values still encode but take
        // five bytes.
        buffer.writeVarInt(this.entityId);
        buffer.writeFloat(this.yRot);
        buffer.writeFloat(this.xRot);
    }

    @Override
    public Type<TurnCameraStandPayload> type() {
        return TYPE;
    }
}
