// Stand-in for Exposure's ShutterTickingSoundInstance: the shutter's ticking that follows an entity and stops after the exposure time.
package io.github.mortuusars.exposure.client.sound.instance;

import io.github.mortuusars.exposure.world.camera.CameraId;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public class ShutterTickingSoundInstance extends AbstractTickableSoundInstance {
    private final Entity entity;
    private final CameraId cameraId;
    private int ticksRemaining;

    public ShutterTickingSoundInstance(Entity entity, CameraId cameraId, SoundEvent soundEvent, SoundSource source, float volume,
                                       float pitch, int durationTicks) {
        super(soundEvent, source, RandomSource.create());
        this.entity = entity;
        this.cameraId = cameraId;
        this.volume = volume;
        this.pitch = pitch;
        this.looping = true;
        this.ticksRemaining = durationTicks;
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
    }

    public CameraId getCameraId() { return cameraId; }

    @Override
    public void tick() {
        if (entity.isRemoved() || --ticksRemaining <= 0) {
            stop();
            return;
        }
        x = entity.getX();
        y = entity.getY();
        z = entity.getZ();
    }
}
