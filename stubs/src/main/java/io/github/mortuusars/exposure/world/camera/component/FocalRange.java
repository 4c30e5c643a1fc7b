// Stand-in for Exposure's FocalRange: the focal lengths (mm) a lens can zoom between.
package io.github.mortuusars.exposure.world.camera.component;

import io.github.mortuusars.exposure.util.Fov;

public record FocalRange(int min, int max) {
    public static final FocalRange REGULAR = new FocalRange(18, 55);

    public FocalRange {
        if (min > max) throw new IllegalArgumentException("min " + min + " > max " + max);
    }

    /** Limits a field of view to what this range can show (a longer focal length is a narrower view). */
    public double clampFov(double fov) {
        double widest = Fov.focalLengthToFov(min);
        double narrowest = Fov.focalLengthToFov(max);
        return Math.max(narrowest, Math.min(widest, fov));
    }
}
