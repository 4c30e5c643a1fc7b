// Stand-in for Minecraft's ByteBufCodecs: stream codecs for primitive values with the vanilla wire encodings.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buffer, value) -> buffer.writeByte(value), ByteBuf::readByte);
    StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((buffer, value) -> buffer.writeShort(value), ByteBuf::readShort);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((buffer, value) -> wrap(buffer).writeVarInt(value), buffer -> wrap(buffer).readVarInt());
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of((buffer, value) -> wrap(buffer).writeVarLong(value), buffer -> wrap(buffer).readVarLong());
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(Short.MAX_VALUE);
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of((buffer, value) -> wrap(buffer).writeByteArray(value), buffer -> wrap(buffer).readByteArray());
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of((buffer, value) -> wrap(buffer).writeNbt(value), buffer -> {
        CompoundTag tag = wrap(buffer).readNbt();
        // A null tag becomes an empty CompoundTag here, whereas vanilla's COMPOUND_TAG throws a
        // DecoderException when the decoded tag is not a compound.
        return tag != null ? tag : new CompoundTag();
    });

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buffer, value) -> wrap(buffer).writeUtf(value, maxLength), buffer -> wrap(buffer).readUtf(maxLength));
    }

    static StreamCodec<ByteBuf, byte[]> byteArray(int maxLength) {
        return StreamCodec.of((buffer, value) -> {
            if (value.length > maxLength) throw new IllegalArgumentException("ByteArray with size " + value.length + " is bigger than allowed " + maxLength);
            wrap(buffer).writeByteArray(value);
        }, buffer -> wrap(buffer).readByteArray(maxLength));
    }

    private static FriendlyByteBuf wrap(ByteBuf buffer) {
        return buffer instanceof FriendlyByteBuf friendly ? friendly : new FriendlyByteBuf(buffer);
    }
}
