// Stand-in for Minecraft's NbtIo: reads and writes NBT in the binary format (plain, gzip, and nameless network form).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    static Tag readPayload(DataInput input, byte type, NbtAccounter accounter) throws IOException {
        return switch (type) {
            case Tag.TAG_END -> EndTag.INSTANCE;
            case Tag.TAG_BYTE -> ByteTag.read(input, accounter);
            case Tag.TAG_SHORT -> ShortTag.read(input, accounter);
            case Tag.TAG_INT -> IntTag.read(input, accounter);
            case Tag.TAG_LONG -> LongTag.read(input, accounter);
            case Tag.TAG_FLOAT -> FloatTag.read(input, accounter);
            case Tag.TAG_DOUBLE -> DoubleTag.read(input, accounter);
            case Tag.TAG_BYTE_ARRAY -> ByteArrayTag.read(input, accounter);
            case Tag.TAG_STRING -> StringTag.read(input, accounter);
            case Tag.TAG_LIST -> ListTag.read(input, accounter);
            case Tag.TAG_COMPOUND -> CompoundTag.read(input, accounter);
            case Tag.TAG_INT_ARRAY -> IntArrayTag.read(input, accounter);
            case Tag.TAG_LONG_ARRAY -> LongArrayTag.read(input, accounter);
            default -> throw new IOException("Invalid tag id: " + type);
        };
    }

    /** Writes a root compound with its type byte and an empty name, as in files. */
    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        output.writeUTF("");
        tag.write(output);
    }

    public static CompoundTag read(DataInput input) throws IOException {
        return read(input, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        // An end-tag root gives an empty compound in this stub, unlike Minecraft, which throws the
        // IOException below because an end tag is not a compound.
        if (type == Tag.TAG_END) return new CompoundTag();
        input.readUTF();
        if (readPayload(input, type, accounter) instanceof CompoundTag compound) return compound;
        throw new IOException("Root tag must be a named compound tag");
    }

    /** Network form: the type byte and the payload, no name. */
    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) tag.write(output);
    }

    public static Tag readAnyTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        return type == Tag.TAG_END ? EndTag.INSTANCE : readPayload(input, type, accounter);
    }

    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)));
        write(tag, output);
        output.flush();
        output.close();
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream stream = Files.newOutputStream(path)) {
            writeCompressed(tag, stream);
        }
    }

    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
            return read(input, accounter);
        }
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream stream = Files.newInputStream(path)) {
            return readCompressed(stream, accounter);
        }
    }

    public static void write(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
            write(tag, output);
        }
    }

    public static CompoundTag read(Path path) throws IOException {
        if (!Files.exists(path)) return null;
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            return read(input, NbtAccounter.unlimitedHeap());
        }
    }
}
