/*
 * Carries the control messages of a reel transfer as one record with a fixed shape. The action
 * code says what the message means and the mode code qualifies it. The static factories fill only
 * the slots their action uses and set the rest to zero, empty or NONE. The private buffer
 * constructor and write handle the same eight fields in the same order, and STREAM_CODEC relies on
 * that match. Reordering either side alone would misalign every field after the change.
 */
package com.melmetec.filmcraft.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ReelTransferControlPayload(
        byte action,
        byte mode,
        UUID reelId,
        UUID relatedPlayer,
        UUID transferId,
        long size,
        long revision,
        String folderName
) implements CustomPacketPayload {
    /**
     * Action codes. Decoding does not check this byte, so any value outside 0 to 5 reaches the
     * handler unchanged.
     */
    public static final byte AVAILABLE = 0;
    public static final byte QUERY = 1;
    public static final byte OFFER = 2;
    public static final byte COMPLETE = 3;
    public static final byte FAILED = 4;
    public static final byte DOWNLOAD_READY = 5;
    /**
     * Mode codes, carried in the separate mode byte. NORMAL shares the value 0 with AVAILABLE
     * without conflict because the two sit in different fields.
     */
    public static final byte NORMAL = 0;
    public static final byte PROJECTOR_STREAM = 1;
    public static final byte SERVER_STORE = 2;
    /**
     * Fills the UUID slots that an action leaves unused, because write always writes all three
     * UUIDs.
     */
    public static final UUID NONE = new UUID(0, 0);

    public static final Type<ReelTransferControlPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("filmcraft", "reel_transfer_control"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ReelTransferControlPayload> STREAM_CODEC = CustomPacketPayload.codec(ReelTransferControlPayload::write, ReelTransferControlPayload::new);

    private ReelTransferControlPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readByte(), buffer.readByte(), buffer.readUUID(), buffer.readUUID(), buffer.readUUID(), buffer.readVarLong(), buffer.readVarLong(), buffer.readUtf(160));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeByte(action);
        buffer.writeByte(mode);
        buffer.writeUUID(reelId);
        buffer.writeUUID(relatedPlayer);
        buffer.writeUUID(transferId);
        // Negative sizes and revisions are sent as 0, so a receiver never decodes a negative
        // value. For example, a revision of -1 arrives as 0.
        buffer.writeVarLong(Math.max(0, size));
        buffer.writeVarLong(Math.max(0, revision));
        // A null folder name is sent as empty, so decoded payloads never hold null here. Names
        // over 160 characters are refused both on write and on read.
        buffer.writeUtf(folderName == null ? "" : folderName, 160);
    }

    public static ReelTransferControlPayload available(UUID reelId, long revision, String folderName) {
        return new ReelTransferControlPayload(AVAILABLE, NORMAL, reelId, NONE, NONE, 0, revision, folderName == null ? "" : folderName);
    }

    public static ReelTransferControlPayload query(UUID reelId, long revision, byte mode) {
        return new ReelTransferControlPayload(QUERY, mode, reelId, NONE, NONE, 0, revision, "");
    }

    public static ReelTransferControlPayload offer(UUID reelId, UUID target, long size, long revision, byte mode, String folderName) {
        return new ReelTransferControlPayload(OFFER, mode, reelId, target, NONE, size, revision, folderName);
    }

    public static ReelTransferControlPayload complete(UUID reelId, UUID transferId, long revision, byte mode) {
        return new ReelTransferControlPayload(COMPLETE, mode, reelId, NONE, transferId, 0, revision, "");
    }

    public static ReelTransferControlPayload failed(UUID reelId, UUID transferId, byte mode) {
        return new ReelTransferControlPayload(FAILED, mode, reelId, NONE, transferId, 0, 0, "");
    }

    /**
     * The resume offset travels in the size slot, so a receiver of DOWNLOAD_READY must read size
     * as that offset.
     */
    public static ReelTransferControlPayload downloadReady(UUID reelId, UUID transferId, byte mode, long resumeOffset) {
        return new ReelTransferControlPayload(DOWNLOAD_READY, mode, reelId, NONE, transferId, resumeOffset, 0, "");
    }

    @Override
    public Type<ReelTransferControlPayload> type() {
        return TYPE;
    }
}
