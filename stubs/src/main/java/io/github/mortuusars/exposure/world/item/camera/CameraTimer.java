// Stand-in for Exposure's camera self-timer: the tick at which a started timer fires, kept on the camera stack.
package io.github.mortuusars.exposure.world.item.camera;

import io.github.mortuusars.exposure.Exposure;

import net.minecraft.world.item.ItemStack;

public class CameraTimer {
    public void start(ItemStack camera, long gameTime, int delayTicks) {
        camera.set(Exposure.DataComponents.TIMER_END_TICK, gameTime + delayTicks);
    }

    public boolean isActive(ItemStack camera) {
        return camera.has(Exposure.DataComponents.TIMER_END_TICK);
    }

    public void stop(ItemStack camera) {
        camera.remove(Exposure.DataComponents.TIMER_END_TICK);
    }
}
