// Stand-in for Minecraft's DeltaTracker: frame time in ticks and the partial tick, with the game's Timer.
package net.minecraft.client;

import it.unimi.dsi.fastutil.floats.FloatUnaryOperator;

public interface DeltaTracker {
    DeltaTracker ZERO = new DefaultValue(0.0F);
    DeltaTracker ONE = new DefaultValue(1.0F);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    class DefaultValue implements DeltaTracker {
        private final float value;

        DefaultValue(float value) {
            this.value = value;
        }

        @Override public float getGameTimeDeltaTicks() { return value; }
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return value; }
        @Override public float getRealtimeDeltaTicks() { return value; }
    }

    class Timer implements DeltaTracker {
        private final float msPerTick;
        private final FloatUnaryOperator targetMsptProvider;
        private long lastMs;
        private float deltaTicks;
        private float realtimeDeltaTicks;
        private float partialTick;
        private float pausedPartialTick;
        private boolean paused;

        public Timer(float ticksPerSecond, long time, FloatUnaryOperator targetMsptProvider) {
            this.msPerTick = 1000.0F / ticksPerSecond;
            this.lastMs = time;
            this.targetMsptProvider = targetMsptProvider;
        }

        /** Advances to the given time in ms and returns how many whole game ticks are due. */
        public int advanceTime(long time, boolean advanceGameTime) {
            realtimeDeltaTicks = (time - lastMs) / targetMsptProvider.apply(msPerTick);
            lastMs = time;
            // lastMs has already moved on, so this gap never turns into ticks; the game leaves its
            // game-time clock alone and counts the gap on the next advance.
            if (!advanceGameTime) {
                deltaTicks = 0.0F;
                return 0;
            }
            deltaTicks = realtimeDeltaTicks;
            partialTick += deltaTicks;
            int ticks = (int) partialTick;
            partialTick -= ticks;
            return ticks;
        }

        public void updatePauseState(boolean paused) {
            if (paused && !this.paused) pausedPartialTick = partialTick;
            this.paused = paused;
        }

        @Override public float getGameTimeDeltaTicks() { return deltaTicks; }
        /**
         * Ignores runsNormally; the game gives 1 when ticking is frozen and runsNormally is false.
         */
        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) { return paused ? pausedPartialTick : partialTick; }
        @Override public float getRealtimeDeltaTicks() { return realtimeDeltaTicks; }
    }
}
