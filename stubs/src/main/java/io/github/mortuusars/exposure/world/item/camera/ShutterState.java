// Stand-in for Exposure's ShutterState: whether a camera's shutter is open, since which tick and for how long.
package io.github.mortuusars.exposure.world.item.camera;

import net.minecraft.nbt.CompoundTag;

public record ShutterState(boolean isOpen, long openedAtTick, int durationTicks) {
    public static final ShutterState CLOSED = new ShutterState(false, 0L, 0);

    public static ShutterState open(long openedAtTick, int durationTicks) {
        return new ShutterState(true, openedAtTick, Math.max(1, durationTicks));
    }

    public static ShutterState open(long openedAtTick, io.github.mortuusars.exposure.world.camera.component.ShutterSpeed shutterSpeed) {
        return open(openedAtTick, shutterSpeed.getDurationTicks());
    }

    public boolean shouldClose(long gameTime) {
        return isOpen && gameTime >= openedAtTick + durationTicks;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("open", isOpen);
        tag.putLong("opened_at", openedAtTick);
        tag.putInt("duration", durationTicks);
        return tag;
    }

    public static ShutterState load(CompoundTag tag) {
        return tag.getBoolean("open") ? new ShutterState(true, tag.getLong("opened_at"), tag.getInt("duration")) : CLOSED;
    }
}
