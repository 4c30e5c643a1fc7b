// Stand-in for Minecraft's ListTag: a list of tags that all have one type (NBT type 9).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), TAG_END);
    }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    static ListTag read(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(37);
        accounter.pushDepth();
        try {
            byte elementType = input.readByte();
            int length = input.readInt();
            if (elementType == TAG_END && length > 0) throw new NbtException("Missing type on ListTag");
            accounter.accountBytes(4, length);
            List<Tag> tags = new ArrayList<>(Math.min(length, 1024));
            for (int i = 0; i < length; i++) tags.add(NbtIo.readPayload(input, elementType, accounter));
            return new ListTag(tags, elementType);
        } finally {
            accounter.popDepth();
        }
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public int getElementType() {
        return type;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(list.isEmpty() ? TAG_END : type);
        output.writeInt(list.size());
        for (Tag tag : list) tag.write(output);
    }

    private boolean accepts(Tag tag) {
        if (tag.getId() == TAG_END) return false;
        if (type == TAG_END || list.isEmpty()) {
            type = tag.getId();
            return true;
        }
        return type == tag.getId();
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        // Removing the last element leaves the stored type as it was, so getElementType still
        // returns it on the now empty list, while vanilla resets the type to TAG_END once the list
        // is empty; add and set still accept any type afterwards because accepts also checks
        // isEmpty.
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag getList(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof ListTag tag ? tag : new ListTag();
    }

    public String getString(int index) {
        if (index < 0 || index >= list.size()) return "";
        Tag tag = list.get(index);
        return tag.getId() == TAG_STRING ? tag.getAsString() : tag.toString();
    }

    public int getInt(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof IntTag tag ? tag.getAsInt() : 0;
    }

    public long getLong(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof LongTag tag ? tag.getAsLong() : 0L;
    }

    @Override
    public ListTag copy() {
        List<Tag> copies = new ArrayList<>(list.size());
        for (Tag tag : list) copies.add(tag.copy());
        return new ListTag(copies, type);
    }

    @Override
    public String getAsString() {
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) builder.append(i == 0 ? "" : ",").append(list.get(i));
        return builder.append(']').toString();
    }

    @Override
    public String toString() {
        return getAsString();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ListTag tag && list.equals(tag.list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }
}
