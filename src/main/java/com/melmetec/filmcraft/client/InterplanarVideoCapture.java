/*
 * Runs a delayed interplanar projection on the client, holding the one projection in progress in
 * static state. When a film camera with an interplanar projector filter is used, tryBind checks
 * the film and the projector's URL, opens the camera's shutter, plays shutter sounds and records
 * that projection. tick, called repeatedly, waits for the recorded finish tick, then closes the
 * shutter, plays the closing sound and sends the stand id, inventory slot, URL and quality choice
 * to the server. The projection is dropped without sending if the level or player goes away first.
 */
package com.melmetec.filmcraft.client;

import com.melmetec.filmcraft.FilmcraftConfig;
import com.melmetec.filmcraft.content.item.FilmCameraItem;
import com.melmetec.filmcraft.content.item.VideoFilmItem;
import com.melmetec.filmcraft.network.BindInterplanarVideoPayload;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.client.sound.instance.ShutterTickingSoundInstance;
import io.github.mortuusars.exposure.world.camera.CameraId;
import io.github.mortuusars.exposure.world.camera.component.ShutterSpeed;
import io.github.mortuusars.exposure.world.entity.CameraStandEntity;
import io.github.mortuusars.exposure.world.item.InterplanarProjectorItem;
import io.github.mortuusars.exposure.world.item.camera.Attachment;
import io.github.mortuusars.exposure.world.item.camera.ShutterState;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

final class InterplanarVideoCapture {
    /**
     * Length of a projection in game ticks, used both for the finish tick and for the shutter
     * ticking sound.
     */
    private static final int PROJECTION_DURATION_TICKS = 100;
    private static final ShutterSpeed PROJECTION_SHUTTER_SPEED = new ShutterSpeed("5\"");
    /**
     * The in-flight projection, or null; set by tryBind and cleared by tick.
     */
    private static PendingProjection pending;

    private InterplanarVideoCapture() {
    }

    /**
     * Returns false only when the stack is not a film camera or its filter is not the interplanar
     * projector; every other outcome, including error messages and an already pending projection,
     * returns true.
     */
    static boolean tryBind(Minecraft minecraft, ItemStack camera) {
        if (!(camera.getItem() instanceof FilmCameraItem cameraItem)) {
            return false;
        }

        ItemStack filter = Attachment.FILTER.get(camera).getForReading();
        if (!filter.is(Exposure.Items.INTERPLANAR_PROJECTOR.get())) {
            return false;
        }

        // A second use while a projection is pending is swallowed, so the shutter is not reopened
        // and the finish tick is not reset.
        if (pending != null) {
            return true;
        }

        ItemStack film = cameraItem.getLoadedFilm(camera);
        if (!(film.getItem() instanceof VideoFilmItem videoFilm) || !videoFilm.isColor()) {
            error(minecraft, "The Interplanar Projector only works with Color Video Film.");
            return true;
        }

        if (!(filter.getItem() instanceof InterplanarProjectorItem projector)) {
            return true;
        }

        // An absent projector path is treated as an empty string before the URL check.
        String url = projector.getPath(filter).orElse("").trim();
        if (!VideoFilmItem.isSupportedInterplanarUrl(url)) {
            error(minecraft, "Rename the Interplanar Projector to a YouTube or direct video URL first.");
            return true;
        }

        int standId = CameraClientControls.activeCameraStandId();
        // A negative stand id means no active stand, so the camera is looked up in the player's
        // inventory; with a stand, or without a player, the slot is -1.
        int inventorySlot = standId < 0 && minecraft.player != null ? findCameraSlot(minecraft, camera) : -1;
        boolean pixelized = FilmcraftConfig.PIXELIZE_INTERPLANAR_VIDEOS.get();
        long startedTick = minecraft.level != null ? minecraft.level.getGameTime() : 0L;
        // Example: started at game time 1000, the projection finishes at tick 1100.
        pending = new PendingProjection(camera, standId, inventorySlot, url, pixelized,
                startedTick + PROJECTION_DURATION_TICKS);

        cameraItem.getShutter().setState(camera, ShutterState.open(startedTick,
                PROJECTION_SHUTTER_SPEED));
        Entity soundSource = soundSource(minecraft, standId);
        if (soundSource != null) {
            playLocal(minecraft, soundSource, Exposure.SoundEvents.CAMERA_RELEASE_BUTTON_CLICK.get(), 0.30f,
                    releaseButtonPitch(soundSource));
            playLocal(minecraft, soundSource, Exposure.SoundEvents.SHUTTER_OPEN.get(), 0.70f,
                    variedPitch(soundSource));
            CameraId cameraId = cameraItem.getOrCreateId(camera);
            minecraft.getSoundManager().play(new ShutterTickingSoundInstance(soundSource, cameraId,
                    Exposure.SoundEvents.SHUTTER_TICKING.get(), soundSource.getSoundSource(), 1f, 1f,
                    PROJECTION_DURATION_TICKS));
        }
        // Start preparing the media while the shutter is still open.
        InterplanarProjectorStream.prefetch(url, pixelized);
        return true;
    }

    static void tick(Minecraft minecraft) {
        PendingProjection capture = pending;
        if (capture == null) {
            return;
        }

        // Leaving the world mid-projection closes the shutter and drops the capture without
        // contacting the server.
        if (minecraft.level == null || minecraft.player == null) {
            closeShutter(capture.camera());
            pending = null;
            return;
        }

        // Nothing further happens until the level's game time reaches the finish tick.
        if (minecraft.level.getGameTime() < capture.finishesAtTick()) {
            return;
        }

        closeShutter(capture.camera());
        Entity soundSource = soundSource(minecraft, capture.cameraStandId());
        if (soundSource != null) {
            playLocal(minecraft, soundSource, Exposure.SoundEvents.SHUTTER_CLOSE.get(), 0.70f,
                    variedPitch(soundSource));
        }
        PacketDistributor.sendToServer(new BindInterplanarVideoPayload(
                capture.cameraStandId(), capture.inventorySlot(), capture.url(), capture.pixelized()));
        // Cleared only after sending, so a new use is accepted once the request has gone out.
        pending = null;
    }

    private static void closeShutter(ItemStack camera) {
        if (camera.getItem() instanceof FilmCameraItem cameraItem) {
            cameraItem.getShutter().setState(camera, ShutterState.CLOSED);
        }
    }

    /**
     * Sounds come from the active camera stand when its entity is loaded, otherwise from the
     * player, which may be null.
     */
    private static Entity soundSource(Minecraft minecraft, int standId) {
        if (standId >= 0 && minecraft.level != null && minecraft.level.getEntity(standId) instanceof CameraStandEntity stand) {
            return stand;
        }
        return minecraft.player;
    }

    private static void playLocal(Minecraft minecraft, Entity source, SoundEvent sound, float volume, float pitch) {
        if (minecraft.level != null) {
            minecraft.level.playLocalSound(source.getX(), source.getY(), source.getZ(), sound,
                    source.getSoundSource(), volume, pitch, false);
        }
    }

    /**
     * Random pitch from 1.0 up to 1.2.
     */
    private static float variedPitch(Entity source) {
        return 1.0f + source.getRandom().nextFloat() * 0.2f;
    }

    /**
     * Narrower random pitch, from 0.95 up to 1.05.
     */
    private static float releaseButtonPitch(Entity source) {
        return 0.95f + source.getRandom().nextFloat() * 0.1f;
    }

    /**
     * Matches by identity, so it finds the slot holding this exact stack; if none does, it falls
     * back to the selected hotbar slot.
     */
    private static int findCameraSlot(Minecraft minecraft, ItemStack camera) {
        for (int slot = 0; slot < minecraft.player.getInventory().getContainerSize(); slot++) {
            if (minecraft.player.getInventory().getItem(slot) == camera) {
                return slot;
            }
        }
        return minecraft.player.getInventory().selected;
    }

    private static void error(Minecraft minecraft, String text) {
        // Shown as a red action-bar message rather than in chat.
        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.literal(text).withStyle(ChatFormatting.RED), true);
        }
    }

    private record PendingProjection(ItemStack camera, int cameraStandId, int inventorySlot, String url,
                                     boolean pixelized, long finishesAtTick) {
    }

}
