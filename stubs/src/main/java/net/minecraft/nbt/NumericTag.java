// Stand-in for Minecraft's NumericTag: the number tags, readable as any primitive type (narrowing as Java casts do; the decimal tags floor first).
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public long getAsLong() {
        return getAsNumber().longValue();
    }

    public int getAsInt() {
        return getAsNumber().intValue();
    }

    public short getAsShort() {
        return (short) (getAsInt() & 0xFFFF);
    }

    public byte getAsByte() {
        return (byte) (getAsInt() & 0xFF);
    }

    public double getAsDouble() {
        return getAsNumber().doubleValue();
    }

    public float getAsFloat() {
        return getAsNumber().floatValue();
    }

    public abstract Number getAsNumber();

    /** Tags of one type with the same value (the boxed numbers compare as Float/Double.compare does). */
    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((NumericTag) other).getAsNumber().equals(getAsNumber());
    }

    @Override
    public int hashCode() {
        return getAsNumber().hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
