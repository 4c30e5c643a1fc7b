/*
 * Checks how a film camera binds a video URL to its film. A player holds a camera that is loaded
 * with film and has an Interplanar Projector whose custom name is the URL, then clicks in the
 * viewfinder. On success the shutter stays open for about 100 ticks, and only then does the
 * trimmed URL appear on the server-side film, with its frames at zero. An ftp name or
 * black-and-white film is refused on the action bar and nothing is bound. Each test ends with
 * closeViewfinder so the next click starts fresh.
 */
package com.melmetec.filmcraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.item.FilmCameraItem;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.world.item.camera.Attachment;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class InterplanarCaptureTest {
    /**
     * Compared only as text after binding; the first test pads it with spaces, so equality proves
     * the bound URL was trimmed.
     */
    private static final String URL = "http://127.0.0.1:9/clip.mp4";

    /** Holds a film camera with the given film and an Interplanar Projector named `name`, and clicks in its viewfinder. */
    private static ItemStack clickWith(Minecraft minecraft, Item film, String name) {
        ServerPlayer player = TestGame.freshPlayer();
        ItemStack camera = new ItemStack(FilmcraftItems.FILM_CAMERA.get());
        ((FilmCameraItem) camera.getItem()).setLoadedFilm(camera, new ItemStack(film));
        ItemStack projector = new ItemStack(Exposure.Items.INTERPLANAR_PROJECTOR.get());
        projector.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        Attachment.FILTER.set(camera, projector);
        player.getInventory().setItem(0, camera);
        // Two ticks let the held camera reach the client before any input is sent.
        TestGame.tick(2);
        long window = minecraft.getWindow().getWindow();
        // GLFW buttons 1 (right) and 0 (left), each as action 1 (press) then 0 (release): the
        // right click brings up the viewfinder, then the left click is the click inside it.
        minecraft.mouseHandler.onPress(window, 1, 1, 0);
        minecraft.mouseHandler.onPress(window, 1, 0, 0);
        minecraft.mouseHandler.onPress(window, 0, 1, 0);
        minecraft.mouseHandler.onPress(window, 0, 0, 0);
        // The client's copy of slot 0; serverFilm reads the server's copy.
        return minecraft.player.getInventory().getItem(0);
    }

    private static void closeViewfinder(Minecraft minecraft) {
        // A fresh player no longer holds the camera; the left press and release then end the
        // viewfinder input, and the last tick lets it settle.
        TestGame.freshPlayer();
        TestGame.tick(2);
        minecraft.mouseHandler.onPress(minecraft.getWindow().getWindow(), 0, 1, 0);
        minecraft.mouseHandler.onPress(minecraft.getWindow().getWindow(), 0, 0, 0);
        TestGame.tick(1);
    }

    private static ItemStack serverFilm() {
        ItemStack camera = TestGame.player().getInventory().getItem(0);
        return ((FilmCameraItem) camera.getItem()).getLoadedFilm(camera);
    }

    @Test
    void viewfinderClickKeepsTheShutterOpenFiveSecondsThenBindsTheUrl() {
        Minecraft minecraft = TestGame.minecraft();
        ItemStack camera = clickWith(minecraft, FilmcraftItems.COLOR_VIDEO_FILM.get(), " " + URL + " ");
        FilmCameraItem item = (FilmCameraItem) camera.getItem();
        assertTrue(item.getShutter().isOpen(camera));
        // 95 ticks in, short of 100, the shutter is still open and nothing is bound yet.
        TestGame.tick(95);
        assertTrue(item.getShutter().isOpen(camera));
        assertTrue(VideoFilmItem.getInterplanarVideo(serverFilm()).isEmpty());
        // At 103 ticks, past five seconds at 20 ticks per second, the shutter has closed and the
        // URL is bound; binding also leaves the film with zero frames.
        TestGame.tick(8);
        assertFalse(item.getShutter().isOpen(camera));
        VideoFilmItem.InterplanarVideo video = VideoFilmItem.getInterplanarVideo(serverFilm()).orElseThrow();
        assertEquals(URL, video.url());
        assertEquals(0, VideoFilmItem.getRemainingFrames(serverFilm()));
        closeViewfinder(minecraft);
    }

    @Test
    void aBadUrlOrAnotherFilmIsRefusedOnTheActionBar() {
        Minecraft minecraft = TestGame.minecraft();
        clickWith(minecraft, FilmcraftItems.COLOR_VIDEO_FILM.get(), "ftp://127.0.0.1/clip.mp4");
        assertEquals("Rename the Interplanar Projector to a YouTube or direct video URL first.",
                minecraft.gui.getOverlayMessage().getString());
        closeViewfinder(minecraft);
        clickWith(minecraft, FilmcraftItems.BLACK_AND_WHITE_VIDEO_FILM.get(), URL);
        assertEquals("The Interplanar Projector only works with Color Video Film.",
                minecraft.gui.getOverlayMessage().getString());
        // 105 ticks outlast the exposure, so an empty binding shows the refused film was never
        // bound.
        TestGame.tick(105);
        assertTrue(VideoFilmItem.getInterplanarVideo(serverFilm()).isEmpty());
        closeViewfinder(minecraft);
    }
}
