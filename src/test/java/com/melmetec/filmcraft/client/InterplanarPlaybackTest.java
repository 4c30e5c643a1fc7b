/*
 * Checks streaming a URL through a projector. On the plain Linux client the player is told that
 * streaming needs Windows or macOS. The other scenarios run through Media.inMixinGame in the game
 * with mixins, where macOS is emulated. They check decoded frames in the projector texture, both
 * pixelized and full size, the tone in the OpenAL loopback mix, the limited restarts of a killed
 * ffmpeg, and the pause and resume when ffmpeg is stopped. playUrl builds the scene at POS, play
 * advances ticks in real time, and removeBlocks resets the area, redstone and pixelize option
 * after each test and in each scenario's finally.
 */
package com.melmetec.filmcraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.FilmcraftConfig;
import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.block.ProjectorBlock;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

class InterplanarPlaybackTest {
    /**
     * Where the projector stands: playUrl places it by using the item on the stone below, and the
     * screen, redstone and cleared box are all laid out from here.
     */
    static final BlockPos POS = new BlockPos(-3, 64, 0);
    /**
     * url and clip are filled once by served(); later calls in the same loaded class reuse the
     * running server and file.
     */
    static String url;
    static Path clip;

    /** In the game that runs the scenario: a 60 s clip of ffmpeg's test picture and a 440 Hz tone, served from 127.0.0.1. */
    static String served() throws Exception {
        if (url == null) {
            clip = Files.createTempDirectory("interplanar").resolve("clip.mp4");
            url = Media.serve(Media.ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=16", "-f", "lavfi", "-i",
                    "sine=frequency=440", "-t", "60", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac",
                    "-shortest", "-movflags", "+faststart", clip.toString()));
        }
        return url;
    }

    static void use(ItemStack held) {
        TestGame.player().setItemInHand(InteractionHand.MAIN_HAND, held);
        CameraPlay.useOn(POS);
    }

    /** A playing projector, placed by the player on a stone, at full redstone volume with the URL film and a 3x3 white wool screen. */
    static void playUrl(String url) {
        TestGame.freshPlayer();
        TestGame.level().setBlockAndUpdate(POS.below(), Blocks.STONE.defaultBlockState());
        TestGame.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FilmcraftItems.PROJECTOR.get()));
        CameraPlay.useOn(POS.below());
        // The facing is read back rather than assumed, and the screen is built along it.
        Direction lens = TestGame.level().getBlockState(POS).getValue(ProjectorBlock.FACING);
        // Corners four blocks out along the lens, one below and one step counter-clockwise to one
        // above and one step clockwise: a 3x3 wall across the beam.
        for (BlockPos pos : BlockPos.betweenClosed(POS.relative(lens, 4).below().relative(lens.getClockWise(), -1),
                POS.relative(lens, 4).above().relative(lens.getClockWise(), 1))) {
            // Flag 3 notifies neighbours and sends the change to clients, which must render the
            // screen.
            TestGame.level().setBlock(pos, Blocks.WHITE_WOOL.defaultBlockState(), 3);
        }
        ItemStack film = new ItemStack(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get());
        VideoFilmItem.setInterplanarVideo(film, url, true, true);
        // The film goes in first; the empty-handed use after it starts playback, the same use that
        // stops a playing projector in ProjectorPlaybackTest.
        use(film);
        use(ItemStack.EMPTY);
        // 15 is the strongest redstone level, and the loudness checks rely on full volume.
        TestGame.level().setSignal(POS.below(), 15);
    }

    /** Ticks at 20 per second (the stream keeps real time) until done or the seconds are over. */
    static boolean play(double seconds, BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time, so slow ticks mean fewer ticks rather than a longer
        // wait.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            TestGame.tick(1);
            Thread.sleep(50);
        }
        // done is asked once more so a condition met on the last tick still counts.
        return done.getAsBoolean();
    }

    /** The projector texture the renderer drew last, read back from OpenGL as RGB bytes with its size. */
    static ByteBuffer picture(int[] size) {
        List<RenderType> types = Minecraft.getInstance().levelRenderer.blockEntityBuffers().renderTypes().stream()
                .filter(type -> type.texture().getPath().startsWith("dynamic/filmcraft_interplanar_")).toList();
        // null until the renderer has drawn an interplanar picture; callers poll until it is not.
        if (types.isEmpty()) return null;
        // Binding through the texture manager makes the GL reads below act on that texture; this
        // needs the GL context current, which mixinGame arranges.
        Minecraft.getInstance().getTextureManager().getTexture(types.getFirst().texture()).bind();
        size[0] = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        size[1] = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        ByteBuffer pixels = BufferUtils.createByteBuffer(size[0] * size[1] * 3);
        // Byte alignment keeps OpenGL from padding each row to four bytes, so width * height * 3
        // bytes hold the image exactly; a width of 401 would otherwise pad each row from 1203 to
        // 1204 bytes.
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, pixels);
        return pixels;
    }

    /** The distinct values of one colour channel (0 red, 2 blue) of the picture. */
    static Set<Integer> levels(ByteBuffer pixels, int channel) {
        Set<Integer> levels = new HashSet<>();
        // Steps of three walk one channel through tightly packed RGB; & 0xFF turns signed bytes
        // back into 0..255, so a byte read as -1 counts as 255.
        for (int at = channel; at < pixels.capacity(); at += 3) levels.add(pixels.get(at) & 0xFF);
        return levels;
    }

    /** The loudest sample of the loopback mix while the game plays on for the seconds. */
    static int loudest(double seconds) throws Exception {
        Path raw = Files.createTempFile("loopback", ".pcm");
        OpenAlLoopbackOutput.Capture capture = OpenAlLoopbackOutput.beginCapture(raw, true);
        // A condition that is never true makes the capture run the full seconds while the game
        // ticks in real time.
        play(seconds, () -> false);
        OpenAlLoopbackOutput.endCapture(capture);
        ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(raw)).order(ByteOrder.LITTLE_ENDIAN);
        int loudest = 0;
        while (pcm.remaining() >= 2) loudest = Math.max(loudest, Math.abs(pcm.getShort()));
        return loudest;
    }

    static String chat() {
        // The whole chat history as one string, used for contains checks and as the assertion
        // message.
        return Minecraft.getInstance().gui.getChat().messages().toString();
    }

    static void removeBlocks() {
        // Pixelizing is turned back on because urlPlayback turns it off mid-run and checks the
        // pixelized size first.
        FilmcraftConfig.PIXELIZE_INTERPLANAR_VIDEOS.set(true);
        // Clears a 13x5x13 box around POS, which holds the projector, stone and screen.
        for (BlockPos pos : BlockPos.betweenClosed(POS.offset(-6, -2, -6), POS.offset(6, 2, 6))) {
            if (!TestGame.level().getBlockState(pos).isAir()) TestGame.level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
        TestGame.level().setSignal(POS.below(), 0);
        TestGame.tick(2);
    }

    @AfterEach
    void removePlainGameBlocks() {
        removeBlocks();
    }

    @Test
    void onLinuxWithoutMacOsEmulationThePlayerIsToldStreamingNeedsWindowsOrMacOs() throws Exception {
        TestGame.minecraft();
        // The message names the supported systems, so the refusal comes from the platform, not
        // from the unserved address.
        playUrl("http://127.0.0.1:9/clip.mp4");
        assertTrue(play(5, () -> chat().contains(
                "Could not stream Interplanar video: Interplanar video streaming currently supports Windows and macOS")), chat());
    }

    @Test
    void urlStreamsPixelizedOrFullFramesIntoTheTextureAndPcmIntoTheLoopback() throws Throwable {
        // The scenario is named by string and called reflectively in the mixin game, so renaming
        // urlPlayback breaks this test.
        Media.inMixinGame(InterplanarPlaybackTest.class, "urlPlayback");
    }

    static void urlPlayback() throws Exception {
        Media.mixinGame();
        try {
            playUrl(served());
            int[] size = new int[2];
            // More than two red levels means real video frames have arrived rather than a blank or
            // flat texture.
            assertTrue(play(20, () -> picture(size) != null && levels(picture(size), 0).size() > 2), chat());
            assertEquals(List.of(400, 320), List.of(size[0], size[1]));
            ByteBuffer pixels = picture(size);
            // At most 8 red and 4 blue levels shows the colours were reduced; full frames below
            // must show more than 8 red levels.
            assertTrue(levels(pixels, 0).size() <= 8 && levels(pixels, 2).size() <= 4, levels(pixels, 0) + " " + levels(pixels, 2));
            int loudest = loudest(1);
            // A peak above 1000 in 16-bit PCM shows the 440 Hz tone reaches the loopback mix.
            assertTrue(loudest > 1000, "the 440 Hz tone in the loopback mix: " + loudest);

            // Switched off during playback, the same stream moves to 1280x720 frames; polling
            // waits for the size change.
            FilmcraftConfig.PIXELIZE_INTERPLANAR_VIDEOS.set(false);
            assertTrue(play(20, () -> picture(size) != null && size[0] == 1280 && levels(picture(size), 0).size() > 8), chat());
            assertEquals(720, size[1]);
        } finally {
            removeBlocks();
        }
    }

    /** The video ffmpeg (raw RGB to a pipe) the game runs now, if any. */
    static ProcessHandle videoDecoder() {
        // Takes the first descendant of this JVM whose command line mentions rawvideo.
        return ProcessHandle.current().descendants().filter(process -> process.info().commandLine()
                .orElse("").contains("rawvideo")).findFirst().orElse(null);
    }

    @Test
    void aDyingFfmpegIsRestartedAtTheProjectorsPositionFourTimesAtMostWithoutAHealthyRun() throws Throwable {
        Media.inMixinGame(InterplanarPlaybackTest.class, "reconnect");
    }

    static void reconnect() throws Exception {
        Media.mixinGame();
        try {
            // A playback whose projector is gone lives two more seconds.
            assertTrue(play(5, () -> videoDecoder() == null));
            playUrl(served());
            List<Long> killed = new java.util.ArrayList<>();
            // Five kills: the first decoder and four restarts. A decoder counts only once it has
            // run over 1.5 s and if its pid was not killed before.
            for (int restart = 0; restart <= 4; restart++) {
                ProcessHandle[] decoder = new ProcessHandle[1];
                assertTrue(play(15, () -> (decoder[0] = videoDecoder()) != null && !killed.contains(decoder[0].pid())
                        && decoder[0].info().startInstant().orElseThrow().isBefore(java.time.Instant.now().minusMillis(1500))), chat());
                // Each restart after the first seeks with -ss, resuming at the projector's
                // position rather than at the clip's start.
                assertTrue(restart == 0 || decoder[0].info().arguments().map(List::of).orElseThrow().contains("-ss"));
                killed.add(decoder[0].pid());
                // destroyForcibly sends SIGKILL on Linux, which is why the reported exit code is
                // 137 (128 + 9).
                decoder[0].destroyForcibly();
            }
            // After the fifth kill no restart follows: the player is told, and two seconds later
            // no decoder is left.
            assertTrue(play(10, () -> chat().contains("Could not stream Interplanar video: FFmpeg stopped unexpectedly (exit code 137)")), chat());
            play(2, () -> false);
            assertEquals(null, videoDecoder());
        } finally {
            removeBlocks();
        }
    }

    static boolean motorOn() {
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        // True while any played motor sound is still active, so a paused playback reads as false.
        return sounds.playedSounds().stream().anyMatch(sound -> sound instanceof ProjectorMotorSoundInstance && sounds.isActive(sound));
    }

    @Test
    void whenFfmpegsFramesStopPictureMotorAndTonePauseUntilFramesAreQueuedAgainThenTheSameFfmpegPlaysOn() throws Throwable {
        Media.inMixinGame(InterplanarPlaybackTest.class, "stall");
    }

    /** Stops (STOP) or continues (CONT) the process with the signal. */
    static void signal(ProcessHandle process, String signal) throws Exception {
        // Sends the signal with the kill command; a stopped process stays alive with its pid, and
        // exit code 0 confirms delivery.
        assertEquals(0, new ProcessBuilder("kill", "-" + signal, Long.toString(process.pid())).start().waitFor());
    }

    static void stall() throws Exception {
        Media.mixinGame();
        ProcessHandle[] decoder = new ProcessHandle[1];
        try {
            // A playback whose projector is gone lives 40 ticks more, and one that failed does not start again.
            TestGame.tick(41);
            assertTrue(play(5, () -> videoDecoder() == null));
            playUrl(served());
            int[] size = new int[2];
            // decoder[0] is captured inside the condition so that exact process can be signalled
            // later.
            assertTrue(play(20, () -> motorOn() && picture(size) != null && (decoder[0] = videoDecoder()) != null), chat());
            play(1, () -> false);
            // The chat so far is kept to prove the stall adds no message.
            String said = chat();
            // SIGSTOP freezes ffmpeg without ending it, so no exit reaches the game and no restart
            // is triggered.
            signal(decoder[0], "STOP");
            // The queued frames run out: picture, motor and tone pause together, no reconnect, no message.
            assertTrue(play(5, () -> !motorOn()), chat());
            ByteBuffer frozen = picture(size);
            int loudest = loudest(1.5);
            assertTrue(loudest < 100, "the tone pauses with the picture: " + loudest);
            // ByteBuffer equality compares contents: the texture has not changed while paused.
            assertEquals(frozen, picture(size));
            signal(decoder[0], "CONT");
            // Frames flow again: once enough are queued (six) the same ffmpeg plays on with its tone.
            assertTrue(play(5, () -> motorOn() && !picture(size).equals(frozen)), chat());
            loudest = loudest(1);
            assertTrue(loudest > 1000, "the tone again: " + loudest);
            // Same pid as before the stop, so playback went on with the original process.
            assertEquals(decoder[0].pid(), videoDecoder().pid());
            assertEquals(said, chat());
        } finally {
            // Resumes ffmpeg if an assertion failed mid-stall, so the process does not stay frozen
            // after the scenario.
            if (decoder[0] != null) signal(decoder[0], "CONT");
            removeBlocks();
        }
    }
}
