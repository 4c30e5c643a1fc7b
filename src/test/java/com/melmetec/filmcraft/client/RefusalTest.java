/*
 * Checks the action-bar refusals that shooting returns when a take cannot start: no film, no
 * frames left, or a reel with used frames but no finished local folder. The last case gives a
 * different text in singleplayer than when the world is open to LAN.
 */
package com.melmetec.filmcraft.client;

import static com.melmetec.filmcraft.client.CameraPlay.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.item.FilmCameraItem;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class RefusalTest {
    /**
     * Builds a colour-film camera whose film has the given frame count marked as used, for reels
     * with no folder on disk.
     */
    private static ItemStack cameraWithUsedFrames(int used) {
        ItemStack camera = camera(FilmcraftItems.COLOR_VIDEO_FILM, null);
        FilmCameraItem item = (FilmCameraItem) camera.getItem();
        ItemStack film = film(camera);
        VideoFilmItem.setUsedFrames(film, used);
        item.setLoadedFilm(camera, film);
        return camera;
    }

    @Test
    void noFilmOrNoFramesLeftIsRefusedOnTheActionBar() {
        assertEquals("Load video film with time remaining.", shoot(camera(null, null), false));
        // With 3840 frames used the film has no time remaining, so it is refused with the same
        // text as an empty camera.
        assertEquals("Load video film with time remaining.", shoot(cameraWithUsedFrames(3840), false));
    }

    @Test
    void aRecordedReelWithoutAFinishedLocalFolderIsSavingInSingleplayerAndToDownloadOnLan() {
        // Sixteen used frames with no local folder count as a clip still being saved while the
        // world is singleplayer.
        assertEquals("The previous clip is still saving. Please wait a moment before recording again.",
                shoot(cameraWithUsedFrames(16), true));
        var server = TestGame.minecraft().getSingleplayerServer();
        // Opening the world to LAN switches the same case to the download refusal; closeToLan in
        // finally restores singleplayer for later tests.
        server.publishServer(GameType.SURVIVAL, false, 25565);
        try {
            assertEquals("This reel's recordings must finish downloading before you can record onto it.",
                    shoot(cameraWithUsedFrames(16), true));
        } finally {
            server.closeToLan();
        }
    }
}
