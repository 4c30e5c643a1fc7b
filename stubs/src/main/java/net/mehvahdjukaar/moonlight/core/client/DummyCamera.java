// Stand-in for Moonlight's DummyCamera (optional mod, never loaded here): a camera whose position and rotation can be set from outside.
package net.mehvahdjukaar.moonlight.core.client;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

public class DummyCamera extends Camera {
    @Override
    public void setPosition(Vec3 position) { super.setPosition(position); }

    @Override
    public void setRotation(float yRot, float xRot) { super.setRotation(yRot, xRot); }
}
