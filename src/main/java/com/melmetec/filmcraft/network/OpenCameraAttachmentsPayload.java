/*
 * Asks to open a camera's attachments view, giving a slot number and whether that slot is in the
 * inventory. The slot is sent as a VarInt and the flag as a single byte, and the reading
 * constructor restores them in that order.
 */
package com.melmetec.filmcraft.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenCameraAttachmentsPayload(int slot, boolean fromInventory) implements CustomPacketPayload {
    public static final Type<OpenCameraAttachmentsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("filmcraft", "open_camera_attachments")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenCameraAttachmentsPayload> STREAM_CODEC =
            CustomPacketPayload.codec(OpenCameraAttachmentsPayload::write, OpenCameraAttachmentsPayload::new);

    private OpenCameraAttachmentsPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readVarInt(), buffer.readBoolean());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // No range check is made here; a slot of -1 still encodes, costing five bytes as a VarInt.
        buffer.writeVarInt(this.slot);
        buffer.writeBoolean(this.fromInventory);
    }

    @Override
    public Type<OpenCameraAttachmentsPayload> type() {
        return TYPE;
    }
}
