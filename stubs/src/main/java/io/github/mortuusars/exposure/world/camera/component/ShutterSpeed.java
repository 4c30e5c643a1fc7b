// Stand-in for Exposure's ShutterSpeed: an exposure time written as on a dial, "1/60" or "5\"" (seconds).
package io.github.mortuusars.exposure.world.camera.component;

public record ShutterSpeed(String text) {
    public float getDurationSeconds() {
        String value = text.trim();
        if (value.endsWith("\"")) return Float.parseFloat(value.substring(0, value.length() - 1));
        if (value.startsWith("1/")) return 1.0F / Float.parseFloat(value.substring(2));
        return Float.parseFloat(value);
    }

    public int getDurationTicks() {
        return Math.max(1, Math.round(getDurationSeconds() * 20.0F));
    }

    @Override
    public String toString() { return text; }
}
