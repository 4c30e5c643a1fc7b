/*
 * Checks two compatibility behaviours that run on the server tick. An Exposure camera holding this
 * mod's video film has the film taken out and put into the player's inventory, while one holding
 * Exposure's own film keeps it. Frame progress reported from the client for a reel whose camera is
 * not in the inventory is held back and applied once the camera returns.
 */
package com.melmetec.filmcraft.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.item.FilmCameraItem;
import com.melmetec.filmcraft.content.item.VideoFilmItem;
import com.melmetec.filmcraft.network.RecordProgressPayload;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.world.item.camera.Attachment;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class FilmCompatibilityFixesTest {
    @Test
    void videoFilmInAnExposureCameraIsHandedBack() {
        ServerPlayer player = TestGame.freshPlayer();
        ItemStack withVideo = new ItemStack(Exposure.Items.CAMERA.get());
        Attachment.FILM.set(withVideo, new ItemStack(FilmcraftItems.COLOR_VIDEO_FILM.get()));
        ItemStack withFilm = new ItemStack(Exposure.Items.CAMERA.get());
        Attachment.FILM.set(withFilm, new ItemStack(Exposure.Items.COLOR_FILM.get()));
        player.getInventory().setItem(0, withVideo);
        player.getInventory().setItem(1, withFilm);
        // One tick lets the check run on both cameras in hotbar slots 0 and 1.
        TestGame.tick(1);
        assertTrue(Attachment.FILM.isEmpty(withVideo));
        assertTrue(player.getInventory().items.stream().anyMatch(stack -> stack.is(FilmcraftItems.COLOR_VIDEO_FILM.get())));
        assertTrue(Attachment.FILM.get(withFilm).getForReading().is(Exposure.Items.COLOR_FILM.get()));
    }

    @Test
    void progressRecordedWhileTheCameraWasAwayIsAppliedWhenItReturns() {
        ServerPlayer player = TestGame.freshPlayer();
        FilmCameraItem item = (FilmCameraItem) FilmcraftItems.FILM_CAMERA.get();
        ItemStack camera = new ItemStack(item);
        ItemStack film = new ItemStack(FilmcraftItems.BLACK_AND_WHITE_VIDEO_FILM.get());
        UUID reel = VideoFilmItem.getOrCreateReelId(film);
        VideoFilmItem.setUsedFrames(film, 3830);
        item.setLoadedFilm(camera, film);
        player.getInventory().setItem(0, camera);
        // Progress is reported by reel id, not by slot; the camera holding that reel is in slot 0
        // while this first report of 0 frames is processed.
        NetworkRegistry.receiveFromClient(player, new RecordProgressPayload(reel, 0, -1));
        TestGame.tick(1);
        player.getInventory().setItem(0, ItemStack.EMPTY);
        // With slot 0 emptied, the 32-frame report has no camera to land on, so the detached stack
        // keeps 3830.
        NetworkRegistry.receiveFromClient(player, new RecordProgressPayload(reel, 32, -1));
        TestGame.tick(1);
        assertEquals(3830, VideoFilmItem.getUsedFrames(item.getLoadedFilm(camera)));

        // Putting the same stack back, even in another slot, applies the held progress: the count
        // goes from 3830 to 3840, ten frames up, although 32 were reported.
        player.getInventory().setItem(4, camera);
        TestGame.tick(1);
        assertEquals(3840, VideoFilmItem.getUsedFrames(item.getLoadedFilm(player.getInventory().getItem(4))));
    }
}
