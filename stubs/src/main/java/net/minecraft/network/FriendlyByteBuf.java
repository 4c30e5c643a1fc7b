// Stand-in for Minecraft's FriendlyByteBuf: a Netty ByteBuf (delegating to a wrapped one, as vanilla does) with the vanilla wire encodings.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.Registry;

public class FriendlyByteBuf extends ByteBuf {
    public static final int DEFAULT_NBT_QUOTA = 2097152;
    public static final short MAX_STRING_LENGTH = Short.MAX_VALUE;
    private static final int MAX_VARINT_SIZE = 5;
    private static final int MAX_VARLONG_SIZE = 10;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public static int getVarIntSize(int value) {
        for (int size = 1; size < MAX_VARINT_SIZE; size++) {
            if ((value & -1 << size * 7) == 0) return size;
        }
        return MAX_VARINT_SIZE;
    }

    public static int getVarLongSize(long value) {
        for (int size = 1; size < MAX_VARLONG_SIZE; size++) {
            if ((value & -1L << size * 7) == 0L) return size;
        }
        return MAX_VARLONG_SIZE;
    }

    public int readVarInt() {
        int value = 0;
        int size = 0;
        byte current;
        do {
            current = readByte();
            value |= (current & 127) << size++ * 7;
            if (size > MAX_VARINT_SIZE) throw new IllegalStateException("VarInt too big");
        } while ((current & 128) == 128);
        return value;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public long readVarLong() {
        long value = 0L;
        int size = 0;
        byte current;
        do {
            current = readByte();
            value |= (long) (current & 127) << size++ * 7;
            if (size > MAX_VARLONG_SIZE) throw new IllegalStateException("VarLong too big");
        } while ((current & 128) == 128);
        return value;
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & -128L) != 0L) {
            writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    /** A VarInt byte length then UTF-8; at most maxLength characters and maxLength * 3 bytes. */
    public String readUtf(int maxLength) {
        int maxBytes = maxLength * 3;
        int length = readVarInt();
        // This check and the two below throw IllegalStateException in this stub, where Minecraft
        // throws Netty's DecoderException, so a handler that catches DecoderException will not see
        // these failures.
        if (length > maxBytes) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxBytes + ")");
        }
        if (length < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        if (readableBytes() < length) {
            throw new IllegalStateException("Not enough bytes in buffer, expected " + length + ", but got " + readableBytes());
        }
        String text = toString(readerIndex(), length, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + length);
        if (text.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    public FriendlyByteBuf writeUtf(String text) {
        return writeUtf(text, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        // This check and the byte-length check below throw IllegalArgumentException here, where
        // Minecraft throws Netty's EncoderException.
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int maxBytes = maxLength * 3;
        if (bytes.length > maxBytes) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxBytes + ")");
        }
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray() {
        return readByteArray(readableBytes());
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        // An oversized length throws IllegalStateException in this stub, where Minecraft throws
        // DecoderException.
        if (length > maxLength) throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public int[] readVarIntArray() {
        return readVarIntArray(readableBytes());
    }

    public int[] readVarIntArray(int maxLength) {
        int length = readVarInt();
        // An oversized length throws IllegalStateException in this stub, where Minecraft throws
        // DecoderException.
        if (length > maxLength) throw new IllegalStateException("VarIntArray with size " + length + " is bigger than allowed " + maxLength);
        int[] values = new int[length];
        for (int i = 0; i < length; i++) values[i] = readVarInt();
        return values;
    }

    public FriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int value : values) writeVarInt(value);
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf(MAX_STRING_LENGTH));
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation location) {
        writeUtf(location.toString());
        return this;
    }

    public <T> ResourceKey<T> readResourceKey(ResourceKey<? extends Registry<T>> registryKey) {
        return ResourceKey.create(registryKey, readResourceLocation());
    }

    public void writeResourceKey(ResourceKey<?> key) {
        writeResourceLocation(key.location());
    }

    public <T extends Enum<T>> T readEnum(Class<T> enumClass) {
        return enumClass.getEnumConstants()[readVarInt()];
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public CompoundTag readNbt() {
        Tag tag = readNbt(NbtAccounter.create(DEFAULT_NBT_QUOTA));
        // A non-compound root throws IllegalStateException here, where Minecraft throws
        // DecoderException.
        if (tag != null && !(tag instanceof CompoundTag)) throw new IllegalStateException("Not a compound tag: " + tag);
        return (CompoundTag) tag;
    }

    public Tag readNbt(NbtAccounter accounter) {
        try {
            Tag tag = NbtIo.readAnyTag(new ByteBufInputStream(this), accounter);
            return tag.getId() == Tag.TAG_END ? null : tag;
        } catch (java.io.IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Network NBT: the type byte and payload without a name; null is written as an end tag. */
    public FriendlyByteBuf writeNbt(Tag tag) {
        try {
            NbtIo.writeAnyTag(tag == null ? EndTag.INSTANCE : tag, new ByteBufOutputStream(this));
        } catch (java.io.IOException exception) {
            // Minecraft wraps the IOException in EncoderException, while this stub uses
            // IllegalArgumentException.
            throw new IllegalArgumentException("Failed to write NBT tag", exception);
        }
        return this;
    }

    public <T> Optional<T> readOptional(Function<? super FriendlyByteBuf, T> reader) {
        return readBoolean() ? Optional.of(reader.apply(this)) : Optional.empty();
    }

    public <T> void writeOptional(Optional<T> value, BiConsumer<? super FriendlyByteBuf, T> writer) {
        writeBoolean(value.isPresent());
        value.ifPresent(present -> writer.accept(this, present));
    }

    public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, Function<? super FriendlyByteBuf, T> reader) {
        int size = readVarInt();
        C collection = factory.apply(size);
        for (int i = 0; i < size; i++) collection.add(reader.apply(this));
        return collection;
    }

    public <T> void writeCollection(Collection<T> collection, BiConsumer<? super FriendlyByteBuf, T> writer) {
        writeVarInt(collection.size());
        for (T element : collection) writer.accept(this, element);
    }

    public <T> List<T> readList(Function<? super FriendlyByteBuf, T> reader) {
        return readCollection(ArrayList::new, reader);
    }

    @Override
    public int capacity() {
        return source.capacity();
    }

    @Override
    public ByteBuf capacity(int a0) {
        // Returns whatever the wrapped buffer returns, so a call chained onto the result acts on
        // the wrapped buffer. Minecraft's FriendlyByteBuf instead returns itself from this method.
        return source.capacity(a0);
    }

    @Override
    public int maxCapacity() {
        return source.maxCapacity();
    }

    @Override
    public ByteBufAllocator alloc() {
        return source.alloc();
    }

    @Override
    public java.nio.ByteOrder order() {
        return source.order();
    }

    @Override
    public ByteBuf order(java.nio.ByteOrder a0) {
        return source.order(a0);
    }

    @Override
    public ByteBuf unwrap() {
        return source.unwrap();
    }

    @Override
    public boolean isDirect() {
        return source.isDirect();
    }

    @Override
    public boolean isReadOnly() {
        return source.isReadOnly();
    }

    @Override
    public ByteBuf asReadOnly() {
        return source.asReadOnly();
    }

    @Override
    public int readerIndex() {
        return source.readerIndex();
    }

    @Override
    public ByteBuf readerIndex(int a0) {
        // Returns the wrapped buffer rather than this object, unlike Minecraft, whose index
        // setters, including writerIndex, setIndex, clear and the mark and reset methods below,
        // return the FriendlyByteBuf.
        return source.readerIndex(a0);
    }

    @Override
    public int writerIndex() {
        return source.writerIndex();
    }

    @Override
    public ByteBuf writerIndex(int a0) {
        return source.writerIndex(a0);
    }

    @Override
    public ByteBuf setIndex(int a0, int a1) {
        return source.setIndex(a0, a1);
    }

    @Override
    public int readableBytes() {
        return source.readableBytes();
    }

    @Override
    public int writableBytes() {
        return source.writableBytes();
    }

    @Override
    public int maxWritableBytes() {
        return source.maxWritableBytes();
    }

    @Override
    public boolean isReadable() {
        return source.isReadable();
    }

    @Override
    public boolean isReadable(int a0) {
        return source.isReadable(a0);
    }

    @Override
    public boolean isWritable() {
        return source.isWritable();
    }

    @Override
    public boolean isWritable(int a0) {
        return source.isWritable(a0);
    }

    @Override
    public ByteBuf clear() {
        return source.clear();
    }

    @Override
    public ByteBuf markReaderIndex() {
        return source.markReaderIndex();
    }

    @Override
    public ByteBuf resetReaderIndex() {
        return source.resetReaderIndex();
    }

    @Override
    public ByteBuf markWriterIndex() {
        return source.markWriterIndex();
    }

    @Override
    public ByteBuf resetWriterIndex() {
        return source.resetWriterIndex();
    }

    @Override
    public ByteBuf discardReadBytes() {
        return source.discardReadBytes();
    }

    @Override
    public ByteBuf discardSomeReadBytes() {
        return source.discardSomeReadBytes();
    }

    @Override
    public ByteBuf ensureWritable(int a0) {
        return source.ensureWritable(a0);
    }

    @Override
    public int ensureWritable(int a0, boolean a1) {
        return source.ensureWritable(a0, a1);
    }

    @Override
    public boolean getBoolean(int a0) {
        return source.getBoolean(a0);
    }

    @Override
    public byte getByte(int a0) {
        return source.getByte(a0);
    }

    @Override
    public short getUnsignedByte(int a0) {
        return source.getUnsignedByte(a0);
    }

    @Override
    public short getShort(int a0) {
        return source.getShort(a0);
    }

    @Override
    public short getShortLE(int a0) {
        return source.getShortLE(a0);
    }

    @Override
    public int getUnsignedShort(int a0) {
        return source.getUnsignedShort(a0);
    }

    @Override
    public int getUnsignedShortLE(int a0) {
        return source.getUnsignedShortLE(a0);
    }

    @Override
    public int getMedium(int a0) {
        return source.getMedium(a0);
    }

    @Override
    public int getMediumLE(int a0) {
        return source.getMediumLE(a0);
    }

    @Override
    public int getUnsignedMedium(int a0) {
        return source.getUnsignedMedium(a0);
    }

    @Override
    public int getUnsignedMediumLE(int a0) {
        return source.getUnsignedMediumLE(a0);
    }

    @Override
    public int getInt(int a0) {
        return source.getInt(a0);
    }

    @Override
    public int getIntLE(int a0) {
        return source.getIntLE(a0);
    }

    @Override
    public long getUnsignedInt(int a0) {
        return source.getUnsignedInt(a0);
    }

    @Override
    public long getUnsignedIntLE(int a0) {
        return source.getUnsignedIntLE(a0);
    }

    @Override
    public long getLong(int a0) {
        return source.getLong(a0);
    }

    @Override
    public long getLongLE(int a0) {
        return source.getLongLE(a0);
    }

    @Override
    public char getChar(int a0) {
        return source.getChar(a0);
    }

    @Override
    public float getFloat(int a0) {
        return source.getFloat(a0);
    }

    @Override
    public double getDouble(int a0) {
        return source.getDouble(a0);
    }

    @Override
    public ByteBuf getBytes(int a0, ByteBuf a1) {
        return source.getBytes(a0, a1);
    }

    @Override
    public ByteBuf getBytes(int a0, ByteBuf a1, int a2) {
        return source.getBytes(a0, a1, a2);
    }

    @Override
    public ByteBuf getBytes(int a0, ByteBuf a1, int a2, int a3) {
        return source.getBytes(a0, a1, a2, a3);
    }

    @Override
    public ByteBuf getBytes(int a0, byte[] a1) {
        return source.getBytes(a0, a1);
    }

    @Override
    public ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) {
        return source.getBytes(a0, a1, a2, a3);
    }

    @Override
    public ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) {
        return source.getBytes(a0, a1);
    }

    @Override
    public ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException {
        return source.getBytes(a0, a1, a2);
    }

    @Override
    public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException {
        return source.getBytes(a0, a1, a2);
    }

    @Override
    public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return source.getBytes(a0, a1, a2, a3);
    }

    @Override
    public CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) {
        return source.getCharSequence(a0, a1, a2);
    }

    @Override
    public ByteBuf setBoolean(int a0, boolean a1) {
        // This and the other set methods below return the wrapped buffer's result. Minecraft's
        // FriendlyByteBuf returns itself from them.
        return source.setBoolean(a0, a1);
    }

    @Override
    public ByteBuf setByte(int a0, int a1) {
        return source.setByte(a0, a1);
    }

    @Override
    public ByteBuf setShort(int a0, int a1) {
        return source.setShort(a0, a1);
    }

    @Override
    public ByteBuf setShortLE(int a0, int a1) {
        return source.setShortLE(a0, a1);
    }

    @Override
    public ByteBuf setMedium(int a0, int a1) {
        return source.setMedium(a0, a1);
    }

    @Override
    public ByteBuf setMediumLE(int a0, int a1) {
        return source.setMediumLE(a0, a1);
    }

    @Override
    public ByteBuf setInt(int a0, int a1) {
        return source.setInt(a0, a1);
    }

    @Override
    public ByteBuf setIntLE(int a0, int a1) {
        return source.setIntLE(a0, a1);
    }

    @Override
    public ByteBuf setLong(int a0, long a1) {
        return source.setLong(a0, a1);
    }

    @Override
    public ByteBuf setLongLE(int a0, long a1) {
        return source.setLongLE(a0, a1);
    }

    @Override
    public ByteBuf setChar(int a0, int a1) {
        return source.setChar(a0, a1);
    }

    @Override
    public ByteBuf setFloat(int a0, float a1) {
        return source.setFloat(a0, a1);
    }

    @Override
    public ByteBuf setDouble(int a0, double a1) {
        return source.setDouble(a0, a1);
    }

    @Override
    public ByteBuf setBytes(int a0, ByteBuf a1) {
        return source.setBytes(a0, a1);
    }

    @Override
    public ByteBuf setBytes(int a0, ByteBuf a1, int a2) {
        return source.setBytes(a0, a1, a2);
    }

    @Override
    public ByteBuf setBytes(int a0, ByteBuf a1, int a2, int a3) {
        return source.setBytes(a0, a1, a2, a3);
    }

    @Override
    public ByteBuf setBytes(int a0, byte[] a1) {
        return source.setBytes(a0, a1);
    }

    @Override
    public ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) {
        return source.setBytes(a0, a1, a2, a3);
    }

    @Override
    public ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) {
        return source.setBytes(a0, a1);
    }

    @Override
    public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException {
        return source.setBytes(a0, a1, a2);
    }

    @Override
    public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException {
        return source.setBytes(a0, a1, a2);
    }

    @Override
    public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException {
        return source.setBytes(a0, a1, a2, a3);
    }

    @Override
    public ByteBuf setZero(int a0, int a1) {
        return source.setZero(a0, a1);
    }

    @Override
    public int setCharSequence(int a0, CharSequence a1, java.nio.charset.Charset a2) {
        return source.setCharSequence(a0, a1, a2);
    }

    @Override
    public boolean readBoolean() {
        return source.readBoolean();
    }

    @Override
    public byte readByte() {
        return source.readByte();
    }

    @Override
    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    @Override
    public short readShort() {
        return source.readShort();
    }

    @Override
    public short readShortLE() {
        return source.readShortLE();
    }

    @Override
    public int readUnsignedShort() {
        return source.readUnsignedShort();
    }

    @Override
    public int readUnsignedShortLE() {
        return source.readUnsignedShortLE();
    }

    @Override
    public int readMedium() {
        return source.readMedium();
    }

    @Override
    public int readMediumLE() {
        return source.readMediumLE();
    }

    @Override
    public int readUnsignedMedium() {
        return source.readUnsignedMedium();
    }

    @Override
    public int readUnsignedMediumLE() {
        return source.readUnsignedMediumLE();
    }

    @Override
    public int readInt() {
        return source.readInt();
    }

    @Override
    public int readIntLE() {
        return source.readIntLE();
    }

    @Override
    public long readUnsignedInt() {
        return source.readUnsignedInt();
    }

    @Override
    public long readUnsignedIntLE() {
        return source.readUnsignedIntLE();
    }

    @Override
    public long readLong() {
        return source.readLong();
    }

    @Override
    public long readLongLE() {
        return source.readLongLE();
    }

    @Override
    public char readChar() {
        return source.readChar();
    }

    @Override
    public float readFloat() {
        return source.readFloat();
    }

    @Override
    public double readDouble() {
        return source.readDouble();
    }

    @Override
    public ByteBuf readBytes(int a0) {
        return source.readBytes(a0);
    }

    @Override
    public ByteBuf readSlice(int a0) {
        return source.readSlice(a0);
    }

    @Override
    public ByteBuf readRetainedSlice(int a0) {
        return source.readRetainedSlice(a0);
    }

    @Override
    public ByteBuf readBytes(ByteBuf a0) {
        // Returns the wrapped buffer, unlike Minecraft, which returns the FriendlyByteBuf from the
        // readBytes variants that fill a destination and from skipBytes.
        return source.readBytes(a0);
    }

    @Override
    public ByteBuf readBytes(ByteBuf a0, int a1) {
        return source.readBytes(a0, a1);
    }

    @Override
    public ByteBuf readBytes(ByteBuf a0, int a1, int a2) {
        return source.readBytes(a0, a1, a2);
    }

    @Override
    public ByteBuf readBytes(byte[] a0) {
        return source.readBytes(a0);
    }

    @Override
    public ByteBuf readBytes(byte[] a0, int a1, int a2) {
        return source.readBytes(a0, a1, a2);
    }

    @Override
    public ByteBuf readBytes(java.nio.ByteBuffer a0) {
        return source.readBytes(a0);
    }

    @Override
    public ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException {
        return source.readBytes(a0, a1);
    }

    @Override
    public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException {
        return source.readBytes(a0, a1);
    }

    @Override
    public CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) {
        return source.readCharSequence(a0, a1);
    }

    @Override
    public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return source.readBytes(a0, a1, a2);
    }

    @Override
    public ByteBuf skipBytes(int a0) {
        return source.skipBytes(a0);
    }

    @Override
    public ByteBuf writeBoolean(boolean a0) {
        // This and the write methods below return the wrapped buffer's result, where Minecraft
        // returns the FriendlyByteBuf. A chain such as writeInt(1).writeLong(2) still writes to
        // the same bytes, but the value left at the end of the chain is the wrapped buffer.
        return source.writeBoolean(a0);
    }

    @Override
    public ByteBuf writeByte(int a0) {
        return source.writeByte(a0);
    }

    @Override
    public ByteBuf writeShort(int a0) {
        return source.writeShort(a0);
    }

    @Override
    public ByteBuf writeShortLE(int a0) {
        return source.writeShortLE(a0);
    }

    @Override
    public ByteBuf writeMedium(int a0) {
        return source.writeMedium(a0);
    }

    @Override
    public ByteBuf writeMediumLE(int a0) {
        return source.writeMediumLE(a0);
    }

    @Override
    public ByteBuf writeInt(int a0) {
        return source.writeInt(a0);
    }

    @Override
    public ByteBuf writeIntLE(int a0) {
        return source.writeIntLE(a0);
    }

    @Override
    public ByteBuf writeLong(long a0) {
        return source.writeLong(a0);
    }

    @Override
    public ByteBuf writeLongLE(long a0) {
        return source.writeLongLE(a0);
    }

    @Override
    public ByteBuf writeChar(int a0) {
        return source.writeChar(a0);
    }

    @Override
    public ByteBuf writeFloat(float a0) {
        return source.writeFloat(a0);
    }

    @Override
    public ByteBuf writeDouble(double a0) {
        return source.writeDouble(a0);
    }

    @Override
    public ByteBuf writeBytes(ByteBuf a0) {
        return source.writeBytes(a0);
    }

    @Override
    public ByteBuf writeBytes(ByteBuf a0, int a1) {
        return source.writeBytes(a0, a1);
    }

    @Override
    public ByteBuf writeBytes(ByteBuf a0, int a1, int a2) {
        return source.writeBytes(a0, a1, a2);
    }

    @Override
    public ByteBuf writeBytes(byte[] a0) {
        return source.writeBytes(a0);
    }

    @Override
    public ByteBuf writeBytes(byte[] a0, int a1, int a2) {
        return source.writeBytes(a0, a1, a2);
    }

    @Override
    public ByteBuf writeBytes(java.nio.ByteBuffer a0) {
        return source.writeBytes(a0);
    }

    @Override
    public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException {
        return source.writeBytes(a0, a1);
    }

    @Override
    public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException {
        return source.writeBytes(a0, a1);
    }

    @Override
    public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException {
        return source.writeBytes(a0, a1, a2);
    }

    @Override
    public ByteBuf writeZero(int a0) {
        return source.writeZero(a0);
    }

    @Override
    public int writeCharSequence(CharSequence a0, java.nio.charset.Charset a1) {
        return source.writeCharSequence(a0, a1);
    }

    @Override
    public int indexOf(int a0, int a1, byte a2) {
        return source.indexOf(a0, a1, a2);
    }

    @Override
    public int bytesBefore(byte a0) {
        return source.bytesBefore(a0);
    }

    @Override
    public int bytesBefore(int a0, byte a1) {
        return source.bytesBefore(a0, a1);
    }

    @Override
    public int bytesBefore(int a0, int a1, byte a2) {
        return source.bytesBefore(a0, a1, a2);
    }

    @Override
    public int forEachByte(io.netty.util.ByteProcessor a0) {
        return source.forEachByte(a0);
    }

    @Override
    public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return source.forEachByte(a0, a1, a2);
    }

    @Override
    public int forEachByteDesc(io.netty.util.ByteProcessor a0) {
        return source.forEachByteDesc(a0);
    }

    @Override
    public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) {
        return source.forEachByteDesc(a0, a1, a2);
    }

    @Override
    public ByteBuf copy() {
        return source.copy();
    }

    @Override
    public ByteBuf copy(int a0, int a1) {
        return source.copy(a0, a1);
    }

    @Override
    public ByteBuf slice() {
        return source.slice();
    }

    @Override
    public ByteBuf retainedSlice() {
        return source.retainedSlice();
    }

    @Override
    public ByteBuf slice(int a0, int a1) {
        return source.slice(a0, a1);
    }

    @Override
    public ByteBuf retainedSlice(int a0, int a1) {
        return source.retainedSlice(a0, a1);
    }

    @Override
    public ByteBuf duplicate() {
        return source.duplicate();
    }

    @Override
    public ByteBuf retainedDuplicate() {
        return source.retainedDuplicate();
    }

    @Override
    public int nioBufferCount() {
        return source.nioBufferCount();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer() {
        return source.nioBuffer();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer(int a0, int a1) {
        return source.nioBuffer(a0, a1);
    }

    @Override
    public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) {
        return source.internalNioBuffer(a0, a1);
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers() {
        return source.nioBuffers();
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) {
        return source.nioBuffers(a0, a1);
    }

    @Override
    public boolean hasArray() {
        return source.hasArray();
    }

    @Override
    public byte[] array() {
        return source.array();
    }

    @Override
    public int arrayOffset() {
        return source.arrayOffset();
    }

    @Override
    public boolean hasMemoryAddress() {
        return source.hasMemoryAddress();
    }

    @Override
    public long memoryAddress() {
        return source.memoryAddress();
    }

    @Override
    public String toString(java.nio.charset.Charset a0) {
        return source.toString(a0);
    }

    @Override
    public String toString(int a0, int a1, java.nio.charset.Charset a2) {
        return source.toString(a0, a1, a2);
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public boolean equals(Object a0) {
        return source.equals(a0);
    }

    @Override
    public int compareTo(ByteBuf a0) {
        return source.compareTo(a0);
    }

    @Override
    public String toString() {
        return source.toString();
    }

    @Override
    public ByteBuf retain(int a0) {
        // Returns the wrapped buffer, unlike Minecraft, whose retain and touch overrides return
        // the FriendlyByteBuf.
        return source.retain(a0);
    }

    @Override
    public ByteBuf retain() {
        return source.retain();
    }

    @Override
    public ByteBuf touch() {
        return source.touch();
    }

    @Override
    public ByteBuf touch(Object a0) {
        return source.touch(a0);
    }
    @Override
    public int refCnt() {
        return source.refCnt();
    }

    @Override
    public boolean release() {
        return source.release();
    }

    @Override
    public boolean release(int decrement) {
        return source.release(decrement);
    }
}
