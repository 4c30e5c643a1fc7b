/*
 * Defines a payload that reports one reel's render outcome at a splicer block: the dimension, the
 * position, the reel UUID, a success flag and a duration in nanoseconds. The write method and the
 * private reading constructor handle these fields in the same order, with the duration sent as a
 * VarLong.
 */
package com.melmetec.filmcraft.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SplicerRenderResultPayload(ResourceLocation dimension, BlockPos splicerPos,
                                         UUID reelId, boolean successful,
                                         long durationNanos) implements CustomPacketPayload {
    public static final Type<SplicerRenderResultPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("filmcraft", "splicer_render_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SplicerRenderResultPayload> STREAM_CODEC =
            CustomPacketPayload.codec(SplicerRenderResultPayload::write, SplicerRenderResultPayload::new);

    private SplicerRenderResultPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readResourceLocation(), buffer.readBlockPos(), buffer.readUUID(),
                buffer.readBoolean(), buffer.readVarLong());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeResourceLocation(this.dimension);
        buffer.writeBlockPos(this.splicerPos);
        buffer.writeUUID(this.reelId);
        buffer.writeBoolean(this.successful);
        // Negative durations are clamped before encoding, so -5 is sent as 0 and a receiver never
        // decodes a negative value from this writer.
        buffer.writeVarLong(Math.max(0L, this.durationNanos));
    }

    @Override
    public Type<SplicerRenderResultPayload> type() {
        return TYPE;
    }
}
