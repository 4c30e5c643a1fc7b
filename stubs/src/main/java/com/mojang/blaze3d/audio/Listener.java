// Stand-in for Minecraft's Listener: the OpenAL listener's transform and gain.
package com.mojang.blaze3d.audio;

import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;

public class Listener {
    private float gain = 1.0F;
    private ListenerTransform transform = ListenerTransform.INITIAL;

    public void setTransform(ListenerTransform transform) {
        this.transform = transform;
        Vec3 position = transform.position();
        Vec3 forward = transform.forward();
        Vec3 up = transform.up();
        AL10.alListener3f(AL10.AL_POSITION, (float) position.x, (float) position.y, (float) position.z);
        AL10.alListenerfv(AL10.AL_ORIENTATION, new float[] {
                (float) forward.x, (float) forward.y, (float) forward.z, (float) up.x, (float) up.y, (float) up.z});
    }

    public void setGain(float gain) {
        AL10.alListenerf(AL10.AL_GAIN, gain);
        this.gain = gain;
    }

    public float getGain() {
        return this.gain;
    }

    public ListenerTransform getTransform() {
        return this.transform;
    }
}
