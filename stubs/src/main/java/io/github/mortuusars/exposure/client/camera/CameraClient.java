// Stand-in for Exposure's CameraClient: switches the client's view to a camera (e.g. a camera stand) and back to the player.
package io.github.mortuusars.exposure.client.camera;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public final class CameraClient {
    private CameraClient() {}

    public static void setCameraEntity(Entity entity) {
        Minecraft.getInstance().setCameraEntity(entity);
    }

    public static void resetCameraEntity() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setCameraEntity(minecraft.player);
    }
}
