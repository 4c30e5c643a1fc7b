// Stand-in for Exposure's camera shutter: reads and writes a camera stack's ShutterState component.
package io.github.mortuusars.exposure.world.item.camera;

import io.github.mortuusars.exposure.Exposure;

import net.minecraft.world.item.ItemStack;

public class Shutter {
    public ShutterState getState(ItemStack camera) {
        return camera.getOrDefault(Exposure.DataComponents.SHUTTER_STATE, ShutterState.CLOSED);
    }

    public void setState(ItemStack camera, ShutterState state) {
        if (state.isOpen()) {
            camera.set(Exposure.DataComponents.SHUTTER_STATE, state);
        } else {
            camera.remove(Exposure.DataComponents.SHUTTER_STATE);
        }
    }

    public boolean isOpen(ItemStack camera) {
        return getState(camera).isOpen();
    }
}
