// Stand-in for Minecraft's ListenerTransform: where the listener stands and which way it faces.
package com.mojang.blaze3d.audio;

import net.minecraft.world.phys.Vec3;

public record ListenerTransform(Vec3 position, Vec3 forward, Vec3 up) {
    public static final ListenerTransform INITIAL = new ListenerTransform(Vec3.ZERO, new Vec3(0.0, 0.0, -1.0), new Vec3(0.0, 1.0, 0.0));

    public Vec3 right() {
        return this.forward.cross(this.up);
    }
}
