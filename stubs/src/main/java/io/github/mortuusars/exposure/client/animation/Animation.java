// Stand-in for Exposure's Animation: eased progress over a duration in real time, from creation or the last reset.
package io.github.mortuusars.exposure.client.animation;

import net.minecraft.Util;

public class Animation {
    private final long durationMs;
    private final EasingFunction easing;
    private long startedAt;

    public Animation(long durationMs, EasingFunction easing) {
        this.durationMs = Math.max(1L, durationMs);
        this.easing = easing;
        this.startedAt = Util.getMillis();
    }

    public double getProgress() {
        return Math.min(1.0, (Util.getMillis() - startedAt) / (double) durationMs);
    }

    public double getValue() { return easing.ease(getProgress()); }

    public boolean isFinished() { return getProgress() >= 1.0; }

    public void resetProgress() { startedAt = Util.getMillis(); }
}
