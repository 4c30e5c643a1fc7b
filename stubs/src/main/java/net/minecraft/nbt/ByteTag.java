// Stand-in for Minecraft's ByteTag: one byte value (NBT type 1).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    public static ByteTag valueOf(byte data) {
        // Only 0 and 1 are shared instances in this stub, and every other byte value gets a new
        // object. Vanilla caches every byte value, so comparing other bytes by identity gives a
        // different result.
        return data == 0 ? ZERO : data == 1 ? ONE : new ByteTag(data);
    }

    public static ByteTag valueOf(boolean data) {
        return data ? ONE : ZERO;
    }

    static ByteTag read(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(9);
        return new ByteTag(input.readByte());
    }

    @Override
    public byte getId() {
        return 1;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(data);
    }

    @Override
    public ByteTag copy() {
        return this;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return data + "b";
    }
}
