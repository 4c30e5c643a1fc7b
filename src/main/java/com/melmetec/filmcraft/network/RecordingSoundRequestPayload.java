/*
 * Carries a recording flag and a camera stand entity id as a recording sound request.
 * RecordingSoundStatePayload carries the same two fields plus a source player UUID, so the two
 * payloads share the flag and stand id.
 */
package com.melmetec.filmcraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RecordingSoundRequestPayload(boolean recording, int cameraStandId) implements CustomPacketPayload {
    public static final Type<RecordingSoundRequestPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("filmcraft", "recording_sound_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RecordingSoundRequestPayload> STREAM_CODEC =
            CustomPacketPayload.codec(RecordingSoundRequestPayload::write, RecordingSoundRequestPayload::new);

    private RecordingSoundRequestPayload(RegistryFriendlyByteBuf buffer) {
        // The boolean is read before the VarInt, matching write.
        this(buffer.readBoolean(), buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(this.recording);
        buffer.writeVarInt(this.cameraStandId);
    }

    @Override
    public Type<RecordingSoundRequestPayload> type() {
        return TYPE;
    }
}
