/*
 * Tests that drive the camera through the CameraPlay helpers, which simulate mouse and keyboard
 * input, and check what each take leaves behind. They check the numbered GIF clip in the reel
 * folder, the used-frame count on the server's film item, and folder names taken from the film
 * type or the film's custom name. Further tests cover the timer, a shutter button linked to a
 * camera on a stand, and audio that depends on a note block attachment. A @BeforeAll ticks past
 * the login cleanup so that new folders survive. An @AfterEach releases input, closes the
 * viewfinder and waits for the recorder to stop, so each test starts idle.
 */
package com.melmetec.filmcraft.client;

import static com.melmetec.filmcraft.client.CameraPlay.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.FilmcraftSounds;
import com.melmetec.filmcraft.content.item.FilmCameraItem;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import io.github.mortuusars.exposure.world.entity.CameraStandEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class RecordingTest {
    /**
     * Settings under which one left click records exactly one frame, as singleShotRecordsOneFrame
     * checks.
     */
    private static final FilmCameraItem.VideoSettings SINGLE_SHOT = new FilmCameraItem.VideoSettings(0, 16, 18, false, 10, true);

    /** The first inventory scan after login deletes folders without a finished clip, even one still saving. */
    @BeforeAll
    static void pastTheLoginCleanup() {
        // Starts the game only if no earlier test class has started it.
        if (net.neoforged.fml.loading.Launcher.minecraft == null) TestGame.minecraft();
        // Twenty-five ticks let the first inventory scan after login run before any test creates
        // folders.
        TestGame.tick(25);
    }

    @AfterEach
    void closeViewfinder() throws InterruptedException {
        // Nothing to close when the game never started.
        if (net.neoforged.fml.loading.Launcher.minecraft == null) return;
        mouse(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0);
        // Escape is pressed only while the viewfinder is open, but it is always released so that
        // no key stays down between tests.
        if (CameraClientControls.isViewfinderOpen()) key(GLFW.GLFW_KEY_ESCAPE, 1);
        key(GLFW.GLFW_KEY_ESCAPE, 0);
        // The next test must not begin while a take from this one is still being recorded.
        tickUntil(() -> !FilmCameraRecorder.isRecording(), "the recorder stopped");
    }

    private static Path folder(ItemStack camera) throws Exception {
        // Both lookups throw when the camera has no reel id or no folder exists, failing the test
        // at the point of use.
        UUID reel = VideoFilmItem.getReelId(film(camera)).orElseThrow();
        return RecordingStorage.findReelFolder(TestGame.minecraft(), reel).orElseThrow();
    }

    /** Waits until the server counted the take's frames on the reel; gives the number of frames in the take's GIF clip. */
    private static int savedClip(Supplier<ItemStack> serverCamera, int usedBefore, int clip) throws Exception {
        // The server's film count is the sign that the take finished; the GIF is read only after
        // it rises.
        tickUntil(() -> VideoFilmItem.getUsedFrames(film(serverCamera.get())) > usedBefore, "the server counted the frames");
        try (ImageInputStream input = ImageIO.createImageInputStream(folder(serverCamera.get()).resolve("recorded clips/" + clip + ".gif").toFile())) {
            ImageReader reader = ImageIO.getImageReadersBySuffix("gif").next();
            reader.setInput(input);
            // Each saved clip must be 400 by 320 pixels.
            assertEquals(400, reader.getWidth(0));
            assertEquals(320, reader.getHeight(0));
            int frames = reader.getNumImages(true);
            // Each GIF frame uses one reel frame, so a 5-frame clip taken at 0 used frames leaves
            // the film at 5.
            assertEquals(frames, VideoFilmItem.getUsedFrames(film(serverCamera.get())) - usedBefore, "16 fps: one reel frame per clip frame");
            return frames;
        }
    }

    @Test
    void holdingTheLeftButtonRecordsTheViewIntoANumberedGifClip() throws Exception {
        ServerPlayer player = hold(camera(FilmcraftItems.COLOR_VIDEO_FILM, null));
        Minecraft minecraft = TestGame.minecraft();
        // A flat sky colour fills the view, so the centre pixel of the clip can be compared with
        // it.
        minecraft.levelRenderer.setSkyColor(0xFF3366CC);
        // The right click opens the viewfinder; holding the left button then records.
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        mouse(GLFW.GLFW_MOUSE_BUTTON_LEFT, 1);
        tickUntil(() -> FilmCameraRecorder.activeFrameCount() >= 5, "five frames recorded");
        mouse(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0);
        Path folder = folder(serverCamera(player));
        // A colour film's folder is named "C" followed by digits.
        assertTrue(folder.getFileName().toString().matches("C\\d+"), folder.toString());
        assertTrue(savedClip(() -> serverCamera(player), 0, 1) >= 5);
        // The pixel at (200, 160) is the centre of the 400 by 320 frame.
        int pixel = ImageIO.read(folder.resolve("recorded clips/1.gif").toFile()).getRGB(200, 160);
        // Each channel must be within 8 of the sky colour's 0x33, 0x66 and 0xCC, allowing for GIF
        // palette rounding.
        assertEquals(0x33, pixel >> 16 & 0xFF, 8);
        assertEquals(0x66, pixel >> 8 & 0xFF, 8);
        assertEquals(0xCC, pixel & 0xFF, 8);
        // A finished take raises the folder's content revision above zero.
        assertTrue(Long.parseLong(Files.readString(folder.resolve(".content-revision")).trim()) > 0);
        minecraft.levelRenderer.setSkyColor(0xFF78A7FF);
    }

    @Test
    void singleShotRecordsOneFrame() throws Exception {
        ServerPlayer player = hold(camera(FilmcraftItems.BLACK_AND_WHITE_VIDEO_FILM, SINGLE_SHOT));
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        click(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        assertEquals(1, savedClip(() -> serverCamera(player), 0, 1));
        // A black-and-white film's folder is named "BW" followed by digits.
        assertTrue(folder(serverCamera(player)).getFileName().toString().matches("BW\\d+"));
    }

    @Test
    void theTimerCountsDownThenRecordsItsSeconds() throws Exception {
        ServerPlayer player = hold(camera(FilmcraftItems.COLOR_VIDEO_FILM, new FilmCameraItem.VideoSettings(0, 4, 18, true, 1, false)));
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        click(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        // Two ticks after the click the recorder must still be idle during the countdown.
        TestGame.tick(2);
        assertFalse(FilmCameraRecorder.isRecording(), "three seconds of countdown first");
        tickUntil(() -> VideoFilmItem.getUsedFrames(film(serverCamera(player))) > 0, "the timed take was saved");
        // Sixteen reel frames follow from the message's rule: one second at 4 fps gives 4 frames,
        // each using 4 reel frames.
        assertEquals(16, VideoFilmItem.getUsedFrames(film(serverCamera(player))), "one second at 4 fps: 4 frames of 4 reel frames each");
    }

    @Test
    void aLinkedShutterButtonFiresTheCameraOnAStand() throws Exception {
        CameraStandEntity stand = stand(camera(FilmcraftItems.COLOR_VIDEO_FILM, SINGLE_SHOT));
        ServerPlayer player = TestGame.player();
        try {
            // The shutter button goes in slot 0 and is synced to the client before the clicks use
            // it.
            player.getInventory().setItem(0, new ItemStack(FilmcraftItems.SHUTTER_BUTTON.get()));
            player.inventoryMenu.broadcastChanges();
            TestGame.tick(2);
            // A right click with shift held links the button to the stand.
            key(GLFW.GLFW_KEY_LEFT_SHIFT, 1);
            TestGame.tick(1);
            click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            key(GLFW.GLFW_KEY_LEFT_SHIFT, 0);
            TestGame.tick(2);
            // A plain right click then fires the stand's camera.
            click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
            tickUntil(() -> VideoFilmItem.getUsedFrames(film(stand.getCamera())) == 1, "the stand's reel used one frame");
            assertTrue(Files.isRegularFile(folder(stand.getCamera()).resolve("recorded clips/1.gif")));
        } finally {
            // Removing the stand in finally keeps it out of later tests even when an assertion
            // fails.
            stand.discard();
        }
    }

    @Test
    void anAudioFilmRecordsSoundOnlyWithANoteBlockAttached() throws Exception {
        ItemStack camera = camera(FilmcraftItems.COLOR_AUDIO_VIDEO_FILM, null);
        ItemStack reel = film(camera);
        // The custom name becomes the folder name, as the check below on "Audio Take" shows.
        reel.set(DataComponents.CUSTOM_NAME, Component.literal("Audio Take"));
        ((FilmCameraItem) camera.getItem()).setLoadedFilm(camera, reel);
        ServerPlayer player = hold(camera);
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        // Take 1 has no note block and must save no audio; take 2 runs after a note block is
        // attached and must save audio.
        for (int take = 1; take <= 2; take++) {
            // The count before each take lets savedClip check the frames added by that take alone.
            int used = VideoFilmItem.getUsedFrames(film(serverCamera(player)));
            mouse(GLFW.GLFW_MOUSE_BUTTON_LEFT, 1);
            tickUntil(() -> FilmCameraRecorder.activeFrameCount() >= 8, "eight frames recorded");
            // A sound played at the player's position during the take gives the audio capture
            // something to record.
            TestGame.level().playSound(null, player.blockPosition(), FilmcraftSounds.TIMER_TICK.get(), SoundSource.BLOCKS, 1, 1);
            TestGame.tick(1);
            mouse(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0);
            int frames = savedClip(() -> serverCamera(player), used, take);
            Path folder = folder(serverCamera(player));
            assertEquals("Audio Take", folder.getFileName().toString());
            Path audio = folder.resolve("audio/" + take + ".ogg");
            if (take == 1) {
                assertFalse(Files.exists(audio), "no note block, no audio");
                ItemStack withNoteBlock = serverCamera(player).copy();
                ((FilmCameraItem) withNoteBlock.getItem()).getAttachments().get(1).set(withNoteBlock, new ItemStack(Items.NOTE_BLOCK));
                player.getInventory().setItem(0, withNoteBlock);
                player.inventoryMenu.broadcastChanges();
                TestGame.tick(2);
            } else {
                tickUntil(() -> Files.exists(audio), "the audio was saved");
                RecordedOggFlacDecoder.AudioMetadata metadata = RecordedOggFlacDecoder.inspect(audio);
                assertEquals(2, metadata.channels(), "colour film records stereo");
                // The sample count must match the clip's length: 8 frames at 16 fps is 0.5 s,
                // which at 44100 Hz is 22050 samples.
                assertEquals(Math.round(frames / 16.0 * 44100), metadata.sampleCount());
                assertEquals(44100, RecordedOggFlacDecoder.decode(audio).sampleRate());
            }
        }
    }
}
