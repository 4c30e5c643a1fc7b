/*
 * Sends a new film name for the splicer menu identified by containerId, as a VarInt id followed by
 * a UTF-8 string.
 */
package com.melmetec.filmcraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RenameSplicerFilmPayload(int containerId, String name) implements CustomPacketPayload {
    public static final Type<RenameSplicerFilmPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("filmcraft", "rename_splicer_film"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RenameSplicerFilmPayload> STREAM_CODEC = CustomPacketPayload.codec(RenameSplicerFilmPayload::write, RenameSplicerFilmPayload::new);

    private RenameSplicerFilmPayload(RegistryFriendlyByteBuf buffer) {
        // Read and write both cap the name at 50 characters. A longer name fails to encode on the
        // sender and fails to decode if it arrives, so it must be trimmed before sending.
        this(buffer.readVarInt(), buffer.readUtf(50));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(containerId);
        buffer.writeUtf(name, 50);
    }

    @Override
    public Type<RenameSplicerFilmPayload> type() {
        return TYPE;
    }
}
