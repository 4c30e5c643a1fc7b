/*
 * Plays the camera-shooting loop for other players' recordings, driven by recording-state
 * payloads. ACTIVE keeps at most one sound per source player. Each payload stops and removes that
 * player's current sound, then starts a new one if it reports recording and a level is loaded.
 * Each sound follows either the player's eyes or a camera stand's lens. It ends itself when
 * superseded, when the level changes or when the player leaves the player list.
 */
package com.melmetec.filmcraft.client;

import com.melmetec.filmcraft.content.FilmcraftSounds;
import com.melmetec.filmcraft.network.RecordingSoundStatePayload;

import io.github.mortuusars.exposure.world.entity.CameraStandEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class RemoteRecordingSoundManager {
    private static final Map<UUID, RemoteRecordingSoundInstance> ACTIVE = new HashMap<>();

    private RemoteRecordingSoundManager() {}

    public static void handle(RecordingSoundStatePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // The local player's own recording is not voiced here.
        if (minecraft.player != null && minecraft.player.getUUID().equals(payload.sourcePlayer())) {
            return;
        }

        // The old sound is stopped even when recording continues, so a repeated payload restarts
        // the loop, possibly at a different stand.
        RemoteRecordingSoundInstance previous = ACTIVE.remove(payload.sourcePlayer());
        if (previous != null) {
            previous.finish();
        }
        if (!payload.recording() || minecraft.level == null) {
            return;
        }

        RemoteRecordingSoundInstance sound = new RemoteRecordingSoundInstance(
                payload.sourcePlayer(),
                payload.cameraStandId(),
                minecraft.level
        );
        ACTIVE.put(payload.sourcePlayer(), sound);
        minecraft.getSoundManager().play(sound);
    }

    private static final class RemoteRecordingSoundInstance extends AbstractTickableSoundInstance {
        private final UUID sourcePlayer;
        private final int cameraStandId;
        private final ClientLevel originalLevel;

        private RemoteRecordingSoundInstance(UUID sourcePlayer, int cameraStandId, ClientLevel originalLevel) {
            super(FilmcraftSounds.CAMERA_SHOOTING.get(), SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.sourcePlayer = sourcePlayer;
            this.cameraStandId = cameraStandId;
            this.originalLevel = originalLevel;
            this.looping = true;
            this.delay = 0;
            // Stays silent until updatePosition finds a source, and canStartSilent lets the sound
            // manager accept it at volume 0.
            this.volume = 0.0F;
            this.pitch = 1.0F;
            this.relative = false;
            this.attenuation = Attenuation.LINEAR;
            this.updatePosition();
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            Minecraft minecraft = Minecraft.getInstance();
            // The identity check against ACTIVE ends a sound that handle has replaced or removed.
            if (ACTIVE.get(this.sourcePlayer) != this
                    || minecraft.level != this.originalLevel
                    || minecraft.getConnection() == null
                    || minecraft.getConnection().getPlayerInfo(this.sourcePlayer) == null) {
                this.finish();
                return;
            }
            this.updatePosition();
        }

        private void updatePosition() {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null) return;
            float partialTick = minecraft.getTimer().getGameTimeDeltaPartialTick(true);
            Vec3 source = null;
            // A negative stand id means the sound follows the player's eye. Otherwise it follows
            // the lens of the stand with that entity id.
            if (this.cameraStandId < 0) {
                for (Player player : minecraft.level.players()) {
                    if (player.getUUID().equals(this.sourcePlayer)) {
                        source = SableCameraCompatibility.entityEyePosition(player, partialTick);
                        break;
                    }
                }
            } else if (minecraft.level.getEntity(this.cameraStandId) instanceof CameraStandEntity standCamera) {
                source = TimedCameraFrameRenderer.lensPosition(standCamera, partialTick);
            }
            // While the source is not loaded, the loop keeps running at volume 0 and becomes
            // audible again once the source is found.
            if (source == null) {
                this.volume = 0.0F;
                return;
            }
            this.x = source.x;
            this.y = source.y;
            this.z = source.z;
            this.volume = 1.0F;
        }

        private void finish() {
            this.stop();
            // The two-argument remove leaves a newer sound for the same player in place.
            ACTIVE.remove(this.sourcePlayer, this);
        }
    }
}
