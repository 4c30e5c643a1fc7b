/*
 * Drives the video camera's viewfinder through simulated mouse and key input, using the static
 * CameraPlay helpers, and checks the results. Settings are read from the server's copy of the
 * camera, so every assertion also covers the client-to-server sync. The cases cover zoom limits
 * with and without a spyglass, the sneak settings panel, selfie view and viewfinders opened on a
 * camera stand. After each test the viewfinder is closed and shift released, so no test inherits
 * another's input state.
 */
package com.melmetec.filmcraft.client;

import static com.melmetec.filmcraft.client.CameraPlay.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.item.FilmCameraItem;

import io.github.mortuusars.exposure.world.entity.CameraStandEntity;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class ViewfinderTest {
    @AfterEach
    void closeViewfinder() {
        // Returns early when no game client was launched, since the key helpers below need a
        // running client.
        if (net.neoforged.fml.loading.Launcher.minecraft == null) return;
        // Releases left shift because the settings-panel test presses it and never lets it go.
        key(GLFW.GLFW_KEY_LEFT_SHIFT, 0);
        if (CameraClientControls.isViewfinderOpen()) {
            key(GLFW.GLFW_KEY_ESCAPE, 1);
            key(GLFW.GLFW_KEY_ESCAPE, 0);
        }
        TestGame.tick(2);
    }

    /**
     * Reads the server's copy of the held camera, so a zoom only counts once it has reached the
     * server.
     */
    private static int focalLength(ServerPlayer player) {
        return FilmCameraItem.getVideoSettings(serverCamera(player)).focalLength();
    }

    @Test
    void rightClickOpensTheViewfinderScrollZoomsWithinTheLensRangeAndEscapeCloses() {
        ServerPlayer player = hold(camera(FilmcraftItems.COLOR_VIDEO_FILM, null));
        Minecraft minecraft = TestGame.minecraft();
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        assertTrue(CameraClientControls.isViewfinderOpen());
        // Scrolling far past the range in each direction pins the focal length at the plain lens's
        // limits, 55 at the top and 18 at the bottom.
        scroll(1, 30);
        assertEquals(55, focalLength(player));
        assertEquals(0, minecraft.player.getInventory().selected, "the scroll does not reach the hotbar");
        scroll(-1, 30);
        assertEquals(18, focalLength(player));

        // Puts a spyglass in attachment 2 of a copy of the server camera and writes it back to the
        // hotbar. broadcastChanges and the two ticks send the changed item to the client before
        // scrolling resumes.
        ItemStack withSpyglass = serverCamera(player).copy();
        ((FilmCameraItem) withSpyglass.getItem()).getAttachments().get(2).set(withSpyglass, new ItemStack(Items.SPYGLASS));
        player.getInventory().setItem(0, withSpyglass);
        player.inventoryMenu.broadcastChanges();
        TestGame.tick(2);
        // With the spyglass the top of the range rises to 200, and scrolling down now stops at 55
        // rather than 18.
        scroll(1, 60);
        assertEquals(200, focalLength(player));
        scroll(-1, 60);
        assertEquals(55, focalLength(player));

        key(GLFW.GLFW_KEY_ESCAPE, 1);
        key(GLFW.GLFW_KEY_ESCAPE, 0);
        assertFalse(CameraClientControls.isViewfinderOpen());
        assertNull(minecraft.screen, "Escape closes the viewfinder instead of pausing");
    }

    @Test
    void sneakingShowsTheSettingsPanelWhoseControlsAreSavedOnTheServer() {
        ServerPlayer player = hold(camera(FilmcraftItems.COLOR_VIDEO_FILM, null));
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        key(GLFW.GLFW_KEY_LEFT_SHIFT, 1);
        // Two ticks after pressing shift come before any control is pointed at.
        TestGame.tick(2);
        // Each control is clicked in turn, with two ticks after each click, and all of them are
        // checked together in the single settings record below.
        for (String control : new String[] {"composition/none", "video_shot", "video_timer_inactive"}) {
            pointAt(control);
            click(GLFW.GLFW_MOUSE_BUTTON_LEFT);
            TestGame.tick(2);
        }
        pointAt("shutter_speed_dial");
        scroll(-1, 4);
        assertEquals(new FilmCameraItem.VideoSettings(1, 12, 18, true, 10, true),
                FilmCameraItem.getVideoSettings(serverCamera(player)));
        assertFalse(FilmCameraRecorder.isRecording(), "clicks in the panel do not record");
    }

    @Test
    void thePerspectiveKeyTogglesSelfieMode() {
        hold(camera(FilmcraftItems.COLOR_VIDEO_FILM, null));
        Minecraft minecraft = TestGame.minecraft();
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        // In plain play, F5 from first person gives the back view. With the viewfinder open the
        // test expects the front (selfie) view, and a second press goes straight back to first
        // person.
        key(GLFW.GLFW_KEY_F5, 1);
        key(GLFW.GLFW_KEY_F5, 0);
        TestGame.tick(2);
        assertEquals(CameraType.THIRD_PERSON_FRONT, minecraft.options.getCameraType());
        assertTrue(CameraClientControls.shouldRenderSelfieStick(minecraft.player.getMainHandItem(), minecraft.player));
        key(GLFW.GLFW_KEY_F5, 1);
        key(GLFW.GLFW_KEY_F5, 0);
        TestGame.tick(2);
        assertEquals(CameraType.FIRST_PERSON, minecraft.options.getCameraType());
    }

    @Test
    void aStandsViewfinderTurnsTheStandWithTheMouseNotThePlayer() {
        CameraStandEntity stand = stand(camera(FilmcraftItems.COLOR_VIDEO_FILM, null));
        Minecraft minecraft = TestGame.minecraft();
        try {
            float playerYaw = minecraft.player.getYRot();
            click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            assertTrue(CameraClientControls.isViewfinderOpen());
            // The client's copy of the stand, found by its id, has become the camera entity.
            assertSame(minecraft.level.getEntity(stand.getId()), minecraft.getCameraEntity());
            minecraft.mouseHandler.onMove(minecraft.getWindow().getWindow(), minecraft.mouseHandler.xpos() + 100,
                    minecraft.mouseHandler.ypos());
            TestGame.tick(3);
            // The expected 105 includes the 100 * 0.15 = 15 degree turn from the 100-pixel mouse
            // move.
            assertEquals(105, stand.getYRot(), 0.01, "the server's stand turned by 100 * 0.15 degrees");
            assertEquals(playerYaw, minecraft.player.getYRot(), 0.01);
        } finally {
            closeViewfinder();
            stand.discard();
            TestGame.tick(1);
        }
        assertSame(minecraft.player, minecraft.getCameraEntity());
    }

    @Test
    void aStandsViewfinderZoomsTheStandsCameraNotTheOneInHand() {
        CameraStandEntity stand = stand(camera(FilmcraftItems.COLOR_VIDEO_FILM, null));
        Minecraft minecraft = TestGame.minecraft();
        try {
            // The player holds a second camera while looking at the stand, so the right click has
            // to pick the stand's camera over the one in hand.
            hold(camera(FilmcraftItems.BLACK_AND_WHITE_VIDEO_FILM, null));
            TestGame.lookAt(stand.getBoundingBox().getCenter());
            TestGame.tick(1);
            click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            scroll(1, 30);
            assertEquals(55, FilmCameraItem.getVideoSettings(stand.getCamera()).focalLength());
            assertEquals(18, FilmCameraItem.getVideoSettings(minecraft.player.getMainHandItem()).focalLength(),
                    "the camera in hand keeps its zoom");
        } finally {
            closeViewfinder();
            stand.discard();
            TestGame.tick(1);
        }
    }
}
