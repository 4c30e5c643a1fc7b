// Stand-in for Minecraft's Vec2: a pair of floats (x, y), used for rotations.
package net.minecraft.world.phys;

public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0.0F, 0.0F);
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Vec2 vec && Float.compare(vec.x, x) == 0 && Float.compare(vec.y, y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.hashCode(x) + Float.hashCode(y);
    }
}
