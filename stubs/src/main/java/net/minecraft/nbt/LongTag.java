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

    /**
     * Always a new tag, unlike Minecraft, which caches tags for small values.
     */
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
    public Number getAsNumber() {
        return data;
    }

    @Override
    public String getAsString() {
        return data + "L";
    }
}
