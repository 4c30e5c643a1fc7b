// Stand-in for Minecraft's IntArrayTag: an int array (NBT type 11).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Implements only Tag here, unlike Minecraft, where the int array tag is also a collection of
 * IntTag elements.
 */
public final class IntArrayTag implements Tag {
    private int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    static IntArrayTag read(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(24);
        int length = input.readInt();
        accounter.accountBytes(4, length);
        int[] data = new int[length];
        for (int i = 0; i < length; i++) data[i] = input.readInt();
        return new IntArrayTag(data);
    }

    public int[] getAsIntArray() {
        return data;
    }

    public int size() {
        return data.length;
    }

    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (int value : data) output.writeInt(value);
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(data.clone());
    }

    @Override
    public String getAsString() {
        StringBuilder builder = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) builder.append(i == 0 ? "" : ",").append(data[i]);
        return builder.append(']').toString();
    }

    @Override
    public String toString() {
        return getAsString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IntArrayTag tag && Arrays.equals(tag.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
