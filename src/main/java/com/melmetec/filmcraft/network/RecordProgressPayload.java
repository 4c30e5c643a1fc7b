/*
 * Reports recording progress: a count of frames added to a reel identified by UUID, and the camera
 * stand entity id involved. The UUID is written first, then the two VarInts, and the reading
 * constructor reads them back in exactly that order.
 */
package com.melmetec.filmcraft.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RecordProgressPayload(UUID reelId, int framesAdded, int cameraStandId) implements CustomPacketPayload {
    public static final Type<RecordProgressPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("filmcraft", "record_progress")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, RecordProgressPayload> STREAM_CODEC =
            CustomPacketPayload.codec(RecordProgressPayload::write, RecordProgressPayload::new);

    private RecordProgressPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readUUID(), buffer.readVarInt(), buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(this.reelId);
        // A count of 300 needs two VarInt bytes, because values above 127 spill into a second
        // byte.
        buffer.writeVarInt(this.framesAdded);
        buffer.writeVarInt(this.cameraStandId);
    }

    @Override
    public Type<RecordProgressPayload> type() {
        return TYPE;
    }
}
