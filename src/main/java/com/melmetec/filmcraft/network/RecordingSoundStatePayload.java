/*
 * Carries a recording sound state: the UUID of a source player, whether recording is on, and a
 * camera stand entity id. It holds the two fields of RecordingSoundRequestPayload plus the player
 * UUID, which is written first, so the layout is UUID, flag byte, then VarInt.
 */
package com.melmetec.filmcraft.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RecordingSoundStatePayload(UUID sourcePlayer, boolean recording,
                                         int cameraStandId) implements CustomPacketPayload {
    /**
     * The filmcraft:recording_sound_state id differs from the request payload's id, so the two are
     * decoded by separate codecs even though their fields overlap.
     */
    public static final Type<RecordingSoundStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("filmcraft", "recording_sound_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RecordingSoundStatePayload> STREAM_CODEC =
            CustomPacketPayload.codec(RecordingSoundStatePayload::write, RecordingSoundStatePayload::new);

    private RecordingSoundStatePayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readUUID(), buffer.readBoolean(), buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(this.sourcePlayer);
        buffer.writeBoolean(this.recording);
        buffer.writeVarInt(this.cameraStandId);
    }

    @Override
    public Type<RecordingSoundStatePayload> type() {
        return TYPE;
    }
}
