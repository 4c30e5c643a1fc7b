// Stand-in for Minecraft's LongTag: one long value (NBT type 4).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) {
        this.data = data;
    }

    public static LongTag valueOf(long data) {
        return new LongTag(data);
    }

    static LongTag read(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(16);
        return new LongTag(input.readLong());
    }

    @Override
    public byte getId() {
        return 4;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeLong(data);
    }

    @Override
    public LongTag copy() {
        return this;
    }

    @Override
    public long getAsLong() {
        return (long) data;
    }

    @Override
    public int getAsInt() {
        return (int) data;
    }

    @Override
    public short getAsShort() {
        return (short) ((int) data & 0xFFFF);
    }

    @Override
    public byte getAsByte() {
        return (byte) ((int) data & 0xFF);
    }

    @Override
    public double getAsDouble() {
        return data;
    }

    @Override
    public float getAsFloat() {
        return (float) data;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return data + "L";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LongTag tag && Long.compare(tag.data, data) == 0;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(data);
    }
}
