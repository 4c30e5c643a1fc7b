package com.melmetec.filmcraft.client;

import static com.melmetec.filmcraft.client.CameraPlay.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.item.FilmCameraItem;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class RefusalTest {
    private static ItemStack cameraWithUsedFrames(int used) {
        ItemStack camera = camera(FilmcraftItems.COLOR_VIDEO_FILM, null);
        FilmCameraItem item = (FilmCameraItem) camera.getItem();
        ItemStack film = film(camera);
        VideoFilmItem.setUsedFrames(film, used);
        item.setLoadedFilm(camera, film);
        return camera;
    }

    /** Opens the viewfinder, presses the shutter for a frame and lets go; gives what the recorder said. */
    private static String shoot(ItemStack camera, boolean chat) {
        hold(camera);
        Minecraft minecraft = TestGame.minecraft();
        minecraft.gui.setOverlayMessage(null, false);
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        mouse(GLFW.GLFW_MOUSE_BUTTON_LEFT, 1);
        TestGame.tick(2);
        assertFalse(FilmCameraRecorder.isRecording());
        mouse(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0);
        key(GLFW.GLFW_KEY_ESCAPE, 1);
        key(GLFW.GLFW_KEY_ESCAPE, 0);
        List<Component> messages = minecraft.gui.getChat().messages();
        return chat ? messages.getLast().getString() : minecraft.gui.getOverlayMessage().getString();
    }

    @Test
    void noFilmOrNoFramesLeftIsRefusedOnTheActionBar() {
        assertEquals("Load video film with time remaining.", shoot(camera(null, null), false));
        assertEquals("Load video film with time remaining.", shoot(cameraWithUsedFrames(3840), false));
    }

    @Test
    void aRecordedReelWithoutAFinishedLocalFolderIsSavingInSingleplayerAndToDownloadOnLan() {
        assertEquals("The previous clip is still saving. Please wait a moment before recording again.",
                shoot(cameraWithUsedFrames(16), true));
        var server = TestGame.minecraft().getSingleplayerServer();
        server.publishServer(GameType.SURVIVAL, false, 25565);
        try {
            assertEquals("This reel's recordings must finish downloading before you can record onto it.",
                    shoot(cameraWithUsedFrames(16), true));
        } finally {
            server.closeToLan();
        }
    }
}
