/*
 * Carries instructions for a reel transfer: an action code from PROBE to SERVER_STORED plus the
 * reel, transfer and other-player ids, a revision, a size and a folder name. Unlike the control
 * payload it has no factories, so callers build it through the canonical constructor and must
 * supply every field.
 */
package com.melmetec.filmcraft.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ReelTransferInstructionPayload(
        byte action,
        byte mode,
        UUID reelId,
        UUID transferId,
        UUID otherPlayer,
        long revision,
        long size,
        String folderName
) implements CustomPacketPayload {
    public static final byte PROBE = 0;
    public static final byte START_UPLOAD = 1;
    public static final byte START_DOWNLOAD = 2;
    public static final byte DECLINED = 3;
    public static final byte DOWNLOAD_REQUIRED = 4;
    public static final byte RETRY = 5;
    public static final byte CANCEL_UPLOAD = 6;
    public static final byte SERVER_STORED = 7;

    public static final Type<ReelTransferInstructionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("filmcraft", "reel_transfer_instruction"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ReelTransferInstructionPayload> STREAM_CODEC = CustomPacketPayload.codec(ReelTransferInstructionPayload::write, ReelTransferInstructionPayload::new);

    private ReelTransferInstructionPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readByte(), buffer.readByte(), buffer.readUUID(), buffer.readUUID(), buffer.readUUID(), buffer.readVarLong(), buffer.readVarLong(), buffer.readUtf(160));
    }

    /**
     * The wire order differs from the control payload: transferId comes before otherPlayer and
     * revision before size. The two records therefore do not share a byte layout even though their
     * fields look alike.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeByte(action);
        buffer.writeByte(mode);
        buffer.writeUUID(reelId);
        buffer.writeUUID(transferId);
        buffer.writeUUID(otherPlayer);
        // A negative revision or size is sent as 0 and a null folder name as empty. A name over
        // 160 characters fails to encode and fails to decode.
        buffer.writeVarLong(Math.max(0, revision));
        buffer.writeVarLong(Math.max(0, size));
        buffer.writeUtf(folderName == null ? "" : folderName, 160);
    }

    @Override
    public Type<ReelTransferInstructionPayload> type() {
        return TYPE;
    }
}
