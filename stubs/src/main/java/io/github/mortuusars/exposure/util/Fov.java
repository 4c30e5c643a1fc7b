// Stand-in for Exposure's Fov: converts between a lens focal length (mm, 36 mm frame) and a field of view in degrees.
package io.github.mortuusars.exposure.util;

public final class Fov {
    private static final double FRAME_SIZE_MM = 36.0;

    private Fov() {}

    public static double focalLengthToFov(double focalLength) {
        return Math.toDegrees(2.0 * Math.atan(FRAME_SIZE_MM / (2.0 * focalLength)));
    }

    public static double fovToFocalLength(double fov) {
        return FRAME_SIZE_MM / (2.0 * Math.tan(Math.toRadians(fov) / 2.0));
    }
}
