/*
 * Looping camera-shooting sound for the local recording, placed in the world with linear falloff.
 * Each tick it moves to FilmCameraRecorder's sound position and stops itself once recording has
 * ended.
 */
package com.melmetec.filmcraft.client;

import com.melmetec.filmcraft.content.FilmcraftSounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

final class RecordingSoundInstance extends AbstractTickableSoundInstance {
    RecordingSoundInstance(Vec3 source) {
        super(FilmcraftSounds.CAMERA_SHOOTING.get(), SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
        this.looping = true;
        this.delay = 0;
        this.volume = 1.0F;
        this.pitch = 1.0F;
        this.relative = false;
        this.attenuation = Attenuation.LINEAR;
        this.setPosition(source);
    }

    @Override
    public void tick() {
        if (!FilmCameraRecorder.isRecording()) {
            this.stop();
            return;
        }
        this.setPosition(FilmCameraRecorder.recordingSoundPosition());
    }

    /**
     * Lets the owner stop the sound at once instead of waiting for the next tick.
     */
    void finish() {
        this.stop();
    }

    private void setPosition(Vec3 position) {
        this.x = position.x;
        this.y = position.y;
        this.z = position.z;
    }
}
