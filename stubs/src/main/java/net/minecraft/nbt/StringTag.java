// Stand-in for Minecraft's StringTag: one string, written as modified UTF-8 (NBT type 8).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    private static final StringTag EMPTY = new StringTag("");
    private final String data;

    private StringTag(String data) {
        this.data = data;
    }

    public static StringTag valueOf(String data) {
        if (data == null) throw new NullPointerException("Null string not allowed");
        return data.isEmpty() ? EMPTY : new StringTag(data);
    }

    static StringTag read(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(36);
        String value = input.readUTF();
        accounter.accountBytes(2, value.length());
        return valueOf(value);
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeUTF(data);
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return data;
    }

    /**
     * Always quotes with double quotes and escapes each one, unlike Minecraft, which switches to
     * single quotes when a double quote comes before any single quote.
     */
    public static String quoteAndEscape(String text) {
        StringBuilder builder = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == '"') builder.append('\\');
            builder.append(c);
        }
        return builder.append('"').toString();
    }

    @Override
    public String toString() {
        return quoteAndEscape(data);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StringTag tag && tag.data.equals(data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }
}
