// Stand-in for NeoForge's CalculateDetachedCameraDistanceEvent: lets listeners change the third-person camera distance.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;

public class CalculateDetachedCameraDistanceEvent extends Event {
    private final Camera camera;
    private final boolean cameraFlipped;
    private final float entityScaler;
    private float distance;

    public CalculateDetachedCameraDistanceEvent(Camera camera, boolean cameraFlipped, float entityScaler, float distance) {
        this.camera = camera;
        this.cameraFlipped = cameraFlipped;
        this.entityScaler = entityScaler;
        this.distance = distance;
    }

    public Camera getCamera() { return camera; }
    public boolean isCameraFlipped() { return cameraFlipped; }
    public float getEntityScalingFactor() { return entityScaler; }
    public float getDistance() { return distance; }
    public void setDistance(float distance) { this.distance = distance; }
}
