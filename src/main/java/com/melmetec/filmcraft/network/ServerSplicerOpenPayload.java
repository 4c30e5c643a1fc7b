/*
 * Defines a network payload that carries a container id, a dimension key, a block position, a
 * session UUID and a short list of reel UUIDs. Its stream codec writes the fields in one fixed
 * order and reads them back in the same order. The reel list goes out as a VarInt count followed
 * by the ids: the writer caps it at MAX_REELS and the reader rejects any count outside 0 to
 * MAX_REELS, so write and the private constructor must stay in step.
 */
package com.melmetec.filmcraft.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ServerSplicerOpenPayload(int containerId, ResourceLocation dimension,
                                       BlockPos splicerPos, UUID session,
                                       List<UUID> reelIds) implements CustomPacketPayload {
    /**
     * The reel limit used when encoding and when decoding; raising it on one side alone makes the
     * other side reject or drop reels.
     */
    public static final int MAX_REELS = 4;

    public static final Type<ServerSplicerOpenPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("filmcraft", "server_splicer_open"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ServerSplicerOpenPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ServerSplicerOpenPayload::write, ServerSplicerOpenPayload::new);

    private ServerSplicerOpenPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readVarInt(), buffer.readResourceLocation(), buffer.readBlockPos(),
                buffer.readUUID(), readReels(buffer));
    }

    /**
     * Reads the VarInt count, then that many UUIDs. A negative or too large count throws before
     * the list is allocated, so a bad prefix can't size the list. The result is an unmodifiable
     * copy.
     */
    private static List<UUID> readReels(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count < 0 || count > MAX_REELS)
            throw new IllegalArgumentException("Invalid server Splicer reel count: " + count);
        List<UUID> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) ids.add(buffer.readUUID());
        return List.copyOf(ids);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.containerId);
        buffer.writeResourceLocation(this.dimension);
        buffer.writeBlockPos(this.splicerPos);
        buffer.writeUUID(this.session);
        // A null list encodes as zero reels, and a list of six ids sends only the first four, so
        // extra reels are dropped rather than making the decode fail.
        int count = Math.min(MAX_REELS, this.reelIds == null ? 0 : this.reelIds.size());
        buffer.writeVarInt(count);
        for (int i = 0; i < count; i++) buffer.writeUUID(this.reelIds.get(i));
    }

    @Override
    public Type<ServerSplicerOpenPayload> type() {
        return TYPE;
    }
}
