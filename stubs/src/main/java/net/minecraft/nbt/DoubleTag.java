// Stand-in for Minecraft's DoubleTag: one double value (NBT type 6).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) {
        this.data = data;
    }

    public static DoubleTag valueOf(double data) {
        // Each call here returns a new instance. Vanilla returns a shared ZERO for 0.0.
        return new DoubleTag(data);
    }

    static DoubleTag read(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(16);
        return new DoubleTag(input.readDouble());
    }

    @Override
    public byte getId() {
        return 6;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeDouble(data);
    }

    @Override
    public DoubleTag copy() {
        return this;
    }

    @Override
    public long getAsLong() {
        return (long) Math.floor(data);
    }

    @Override
    public int getAsInt() {
        return (int) Math.floor(data);
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return data + "d";
    }
}
