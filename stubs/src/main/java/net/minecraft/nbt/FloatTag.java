// Stand-in for Minecraft's FloatTag: one float value (NBT type 5).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) {
        this.data = data;
    }

    public static FloatTag valueOf(float data) {
        // Each call here returns a new instance. Vanilla returns a shared ZERO for 0.0F.
        return new FloatTag(data);
    }

    static FloatTag read(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(12);
        return new FloatTag(input.readFloat());
    }

    @Override
    public byte getId() {
        return 5;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeFloat(data);
    }

    @Override
    public FloatTag copy() {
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
        return data + "f";
    }
}
