// Stand-in for Minecraft's IntTag: one int value (NBT type 3).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) {
        this.data = data;
    }

    /**
     * Always a new tag, unlike Minecraft, which caches tags for small values.
     */
    public static IntTag valueOf(int data) {
        return new IntTag(data);
    }

    static IntTag read(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(12);
        return new IntTag(input.readInt());
    }

    @Override
    public byte getId() {
        return 3;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data);
    }

    @Override
    public IntTag copy() {
        return this;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return data + "";
    }
}
