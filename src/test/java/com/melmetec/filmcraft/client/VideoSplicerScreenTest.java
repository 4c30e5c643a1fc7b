package com.melmetec.filmcraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftBlocks;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.blockentity.VideoSplicerBlockEntity;
import com.melmetec.filmcraft.content.item.DevelopedVideoFilmItem;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.ExposureClient;
import io.github.mortuusars.exposure.client.image.Image;
import io.github.mortuusars.exposure.world.camera.frame.Frame;
import io.github.mortuusars.exposure.world.item.PhotographItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The splicer screen played as the player does: clicks, drags and keys at the screen's own coordinates. */
class VideoSplicerScreenTest {
    static final BlockPos POS = new BlockPos(3, 64, 3);
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;
    final Minecraft minecraft = TestGame.minecraft();
    VideoSplicerScreen screen;

    /** A developed colour reel whose folder holds a red clip (160 frames of 60 ms) with audio and a blue one (80 frames). */
    ItemStack reel() throws Exception {
        ItemStack film = new ItemStack(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get());
        UUID id = UUID.randomUUID();
        VideoFilmItem.setReelId(film, id);
        Path folder = RecordingStorage.reelFolder(minecraft, id, film);
        gif(folder.resolve("recorded clips/1.gif"), RED, 160);
        gif(folder.resolve("recorded clips/2.gif"), BLUE, 80);
        Files.createDirectories(folder.resolve("audio"));
        try (OggFlacWriter writer = new OggFlacWriter(Files.newOutputStream(folder.resolve("audio/1.ogg")), 44_100, 1)) {
            short[] samples = new short[900];
            for (int i = 0; i < samples.length; i++) samples[i] = (short) (8000 * Math.sin(i * 0.06));
            for (int block = 0; block < 49; block++) writer.write(samples, samples, samples.length);
        }
        return film;
    }

    static void gif(Path file, int colour, int frames) throws Exception {
        BufferedImage image = new BufferedImage(40, 32, BufferedImage.TYPE_INT_RGB);
        var graphics = image.createGraphics();
        graphics.setColor(new Color(colour));
        graphics.fillRect(0, 0, 40, 32);
        try (GifSequenceWriter writer = GifSequenceWriter.open(file.toFile(), 63, true)) {
            for (int frame = 0; frame < frames; frame++) writer.writeFrame(image);
        }
    }

    /** Uses the splicer and shift-clicks the films from the hotbar (menu slots 41..) into it. */
    SplicerMoviePlayer open(ItemStack... films) throws Exception {
        ServerPlayer player = TestGame.freshPlayer();
        TestGame.level().setBlockAndUpdate(POS, FilmcraftBlocks.VIDEO_SPLICER.get().defaultBlockState());
        for (int i = 0; i < films.length; i++) player.getInventory().setItem(i, films[i]);
        minecraft.keyboardHandler.keyPress(0, GLFW.GLFW_KEY_9, 0, 1, 0);
        minecraft.keyboardHandler.keyPress(0, GLFW.GLFW_KEY_9, 0, 0, 0);
        CameraPlay.useOn(POS);
        screen = assertInstanceOf(VideoSplicerScreen.class, minecraft.screen);
        minecraft.keyboardHandler.keyPress(0, 340, 0, 1, 0);
        for (int i = 0; i < films.length; i++) click(181 + i * 18 + 8, 223, 0);
        minecraft.keyboardHandler.keyPress(0, 340, 0, 0, 0);
        SplicerMoviePlayer movie = movie();
        until(() -> movie.hasSourceClips());
        return movie;
    }

    SplicerMoviePlayer movie() throws Exception {
        var field = VideoSplicerScreen.class.getDeclaredField("movie");
        field.setAccessible(true);
        return (SplicerMoviePlayer) field.get(screen);
    }

    VideoSplicerBlockEntity splicer() {
        return (VideoSplicerBlockEntity) TestGame.level().getBlockEntity(POS);
    }

    // The mouse works in window pixels: the GUI scale is 2, and x, y are relative to the screen's panel.
    void move(double x, double y) {
        minecraft.mouseHandler.onMove(0, (screen.getGuiLeft() + x) * 2, (screen.getGuiTop() + y) * 2);
    }

    void click(double x, double y, int button) {
        move(x, y);
        minecraft.mouseHandler.onPress(0, button, 1, 0);
        minecraft.mouseHandler.onPress(0, button, 0, 0);
    }

    void drag(double fromX, double fromY, double toX, double toY) {
        move(fromX, fromY);
        minecraft.mouseHandler.onPress(0, 0, 1, 0);
        move((fromX + toX) / 2, (fromY + toY) / 2);
        move(toX, toY);
        minecraft.mouseHandler.onPress(0, 0, 0, 0);
    }

    void type(String text) {
        text.chars().forEach(c -> minecraft.keyboardHandler.charTyped(0, c, 0));
    }

    /** Ticks the game (letting the decoder threads work) until the condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        Reels.until(20, condition);
    }

    /** The preview's centre pixel as ARGB, 0 while nothing is shown. */
    int preview(SplicerMoviePlayer movie) {
        if (movie.textureLocation() == null) return 0;
        var image = ((DynamicTexture) minecraft.getTextureManager().getTexture(movie.textureLocation())).getPixels();
        int abgr = image.getPixelRGBA(image.getWidth() / 2, image.getHeight() / 2);
        return 0xFF000000 | (abgr & 0xFF) << 16 | (abgr & 0xFF00) | (abgr >> 16 & 0xFF);
    }

    /** Whether a sound channel streams from the given kind of audio stream at this volume. */
    boolean streaming(String streamClass, float volume) {
        var access = ProjectorAudioManager.channelAccess(minecraft);
        return access != null && access.handles().stream().map(handle -> handle.channel()).anyMatch(channel -> channel != null
                && channel.stream() != null && channel.stream().getClass().getSimpleName().equals(streamClass)
                && Math.abs(channel.volume() - volume) < 0.01F);
    }

    static boolean near(int argb, int expected) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((argb >> shift & 255) - (expected >> shift & 255)) > 40) return false;
        }
        return true;
    }

    @AfterEach
    void close() {
        if (minecraft.screen != null) minecraft.screen.onClose();
        TestGame.tick(2);
        VideoSplicerBlockEntity splicer = splicer();
        if (splicer != null) splicer.clearContent();
        TestGame.level().removeBlock(POS, false);
        TestGame.freshPlayer();
        TestGame.tick(1);
    }

    @Test
    void opensFromTheMenuListsTheReelsClipsWithThumbnailsAndRenamesDebounced() throws Exception {
        SplicerMoviePlayer movie = open(reel());
        List<SplicerMoviePlayer.ClipMarker> clips = movie.sourceMarkers();
        assertEquals(List.of(160, 80), clips.stream().map(SplicerMoviePlayer.ClipMarker::trimEndFrame).toList());
        var thumbnail = movie.thumbnailFor(clips.get(1));
        assertNotNull(thumbnail);
        TestGame.tick(1);
        assertTrue(minecraft.lastFrameGraphics().blits().stream().anyMatch(blit -> blit.texture().equals(thumbnail.texture())
                && blit.x() == screen.getGuiLeft() + 10 && blit.y() == screen.getGuiTop() + 12 + 69));
        // Right click on a listed clip shows its first frame.
        click(90, 4 + 69 + 30, 1);
        until(() -> near(preview(movie), BLUE));

        // Typing a name waits for a pause in typing before it reaches the server.
        click(190, 146, 0);
        type("Holiday");
        TestGame.tick(1);
        assertFalse(splicer().getItem(0).has(DataComponents.CUSTOM_NAME));
        until(() -> splicer().getItem(0).getHoverName().getString().equals("Holiday"));
        // Cancel drops an unsent rename.
        click(190, 146, 0);
        type("X");
        click(397 + 5, 78 + 5, 0);
        Thread.sleep(400);
        TestGame.tick(3);
        assertEquals("Holiday", splicer().getItem(0).getHoverName().getString());
    }

    @Test
    void dragsClipsOntoTheTimelineMovesAndRemovesThemPlaysBothWaysAndScrubs() throws Exception {
        SplicerMoviePlayer movie = open(reel());
        // One timeline pixel is 240 s / 110 of the one-reel project.
        drag(90, 40, 201, 114);
        drag(90, 40 + 69, 210, 114);
        assertEquals(List.of(1, 2), movie.markers().stream().map(SplicerMoviePlayer.ClipMarker::number).toList());
        assertEquals(9 * 240_000_000_000L / 110, movie.markers().get(1).startNanos(), 1_000_000L);
        // The blue clip's marker is dragged along the strip above the track, then removed with a right click.
        drag(210, 111, 230, 111);
        assertEquals(29 * 240_000_000_000L / 110, movie.markers().get(1).startNanos(), 1_000_000L);
        click(230, 111, 1);
        assertEquals(1, movie.markers().size());

        click(318, 117, 0);
        assertEquals(1, movie.direction());
        until(() -> movie.currentPositionNanos() > 600_000_000L && near(preview(movie), RED)
                && streaming("ByteArrayAudioStream", 1.0F));
        click(193, 117, 0);
        assertEquals(-1, movie.direction());
        long reversedAt = movie.currentPositionNanos();
        until(() -> movie.currentPositionNanos() < reversedAt - 100_000_000L);
        click(193, 117, 0);
        assertEquals(0, movie.direction());
        // Scrubbing: past the clip the preview is a blank gap, back on it the clip shows.
        click(240, 114, 0);
        assertEquals(39 * 240_000_000_000L / 110, movie.currentPositionNanos(), 1_000_000_000L);
        until(() -> preview(movie) == 0);
        click(204, 114, 0);
        until(() -> near(preview(movie), RED));
    }

    @Test
    void finalizingInALocalGameRendersTheEditIntoTheOutputReelAndHandsOutTheEditedFilm() throws Exception {
        ItemStack film = reel();
        SplicerMoviePlayer movie = open(film);
        drag(90, 40, 201, 114);
        drag(90, 40 + 69, 206, 114);
        long end = movie.markers().get(1).startNanos() + movie.markers().get(1).durationNanos();
        click(397 + 5, 132 + 5, 0);
        click(385 + 5, 61 + 5, 0);
        Path folder = RecordingStorage.findReelFolder(minecraft, VideoFilmItem.getReelId(film).orElseThrow()).orElseThrow();
        until(() -> Files.isRegularFile(folder.resolve(".splicer-finalized")) && splicer().isRendering());
        TestGame.tick(VideoSplicerBlockEntity.RENDER_DURATION_TICKS + 2);
        minecraft.keyboardHandler.keyPress(0, 340, 0, 1, 0);
        click(388 + 8, 215 + 8, 0);
        minecraft.keyboardHandler.keyPress(0, 340, 0, 0, 0);
        TestGame.tick(2);
        ItemStack edited = TestGame.player().getInventory().getItem(8);
        assertTrue(VideoSplicerBlockEntity.hasFinalizedMarker(edited));
        assertEquals(end, DevelopedVideoFilmItem.getDurationNanos(edited));
        // The film's new name moved its folder.
        Path renamed = RecordingStorage.findPlaybackFolder(minecraft, edited).orElseThrow();
        try (var input = ImageIO.createImageInputStream(renamed.resolve("recorded clips/1.gif").toFile())) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(input);
            assertEquals((end + 62_499_999L) / 62_500_000L, reader.getNumImages(true));
            assertTrue(near(reader.read(5).getRGB(20, 16), RED));
            assertTrue(near(reader.read(reader.getNumImages(true) - 2).getRGB(20, 16), BLUE));
        }
        assertFalse(Files.exists(renamed.resolve("recorded clips/2.gif")));
        assertEquals(44_100, RecordedOggFlacDecoder.decode(renamed.resolve("audio/1.ogg")).sampleRate());
    }

    @Test
    void trimsAClipAndPutsCrossFadesAndFadesToBlackAndWhiteOnClips() throws Exception {
        SplicerMoviePlayer movie = open(reel());
        drag(90, 40, 201, 114);
        drag(90, 40 + 69, 206, 114);
        // The blue clip snaps to the red clip's end.
        var red = movie.markers().get(0);
        assertEquals(red.durationNanos(), movie.markers().get(1).startNanos());
        // Trim mode: pick the red clip on the track, drag its start handle to the middle, confirm.
        click(343 + 5, 105 + 5, 0);
        click(202, 114, 0);
        drag(210, 127, 257, 127);
        click(397 + 5, 132 + 5, 0);
        red = movie.markers().get(0);
        assertEquals(80, red.trimStartFrame());
        assertEquals(160, red.trimEndFrame());
        assertEquals(80 * 60_000_000L, red.durationNanos());
        drag(206, 111, 203, 111);
        var blue = movie.markers().get(1);
        assertEquals(red.durationNanos(), blue.startNanos());

        // Transitions tab: fade to black at the red clip's end, then a 10 s cross fade into the blue one
        // and a fade to white at its end.
        click(370 + 5, 105 + 5, 0);
        click(351 + 5, 7 + 27 + 5, 0);
        click(202, 114, 0);
        click(351 + 5, 7 + 5, 0);
        click(306, 127, 0);
        click(199 + 3, 123 + 4, 0);
        click(204, 114, 0);
        click(351 + 5, 7 + 54 + 5, 0);
        click(309 + 3, 123 + 4, 0);
        click(204, 114, 0);
        red = movie.markers().get(0);
        blue = movie.markers().get(1);
        assertEquals(SplicerMoviePlayer.TransitionType.FADE_TO_BLACK, red.endTransition().type());
        assertEquals(new SplicerMoviePlayer.EdgeTransition(SplicerMoviePlayer.TransitionType.CROSS_FADE, 10), blue.beginningTransition());
        assertEquals(SplicerMoviePlayer.TransitionType.FADE_TO_WHITE, blue.endTransition().type());
        // Mid cross fade the preview mixes red and blue.
        click(370 + 5, 105 + 5, 0);
        click(205, 114, 0);
        until(() -> (preview(movie) >> 16 & 255) > 60 && (preview(movie) & 255) > 60);
    }

    @Test
    void textOverlaysTakePositionFontColourTimingAndAFade() throws Exception {
        SplicerMoviePlayer movie = open(reel());
        click(397 + 5, 105 + 5, 0);
        click(190, 146, 0);
        type("Hello");
        // A window resize rebuilds the widgets; the draft stays in the box.
        screen.resize(minecraft, screen.width, screen.height);
        click(367 + 5, 7 + 5, 0);
        click(199 + 3, 123 + 4, 0);
        click(309 + 3, 123 + 4, 0);
        // The handles start at the playhead and 10 s later; the end goes to 120 s, the start to 50 s.
        drag(215, 127, 257, 127);
        drag(210, 127, 230, 127);
        click(397 + 5, 132 + 5, 0);
        var text = movie.textOverlays().getFirst();
        assertEquals(List.of("Hello", SplicerMoviePlayer.TextPosition.TOP, SplicerMoviePlayer.TextFont.BOLD,
                SplicerMoviePlayer.TextColor.LIGHT_GRAY), List.of(text.text(), text.position(), text.font(), text.color()));
        assertEquals(120_000_000_000L, text.endNanos());
        assertEquals(Math.round(19.5 / 93 * 240_000_000_000L), text.startNanos());
        click(250, 114, 0);
        TestGame.tick(1);
        assertTrue(minecraft.lastFrameGraphics().texts().stream().anyMatch(drawn -> drawn.text().equals("Hello")
                && drawn.color() == (0xFF000000 | SplicerMoviePlayer.TextColor.LIGHT_GRAY.rgb())));
        // Editing it by its start tick, then a one second fade in from the transitions tab.
        click(397 + 5, 105 + 5, 0);
        click(224, 111, 0);
        click(370 + 5, 105 + 5, 0);
        click(351 + 5, 7 + 5, 0);
        click(199 + 3, 123 + 4, 0);
        click(397 + 5, 132 + 5, 0);
        assertEquals(1, movie.textOverlays().getFirst().fadeInSeconds());
    }

    @Test
    void discAudioFromAJukeboxItemIsPlacedSetMovedTrimmedFadedAndPlaysOnTheTimeline() throws Exception {
        SplicerMoviePlayer movie = open(reel(), new ItemStack(Items.MUSIC_DISC_CAT));
        click(343 + 5, 132 + 5, 0);
        drag(345, 12, 220, 114);
        click(397 + 5, 132 + 5, 0);
        var disc = movie.discAudioPlacements().getFirst();
        assertEquals(ResourceLocation.withDefaultNamespace("music_disc.cat"), disc.sound());
        assertEquals(19 * 240_000_000_000L / 110, disc.startNanos(), 1_000_000L);
        assertEquals(185_000_000_000L, disc.durationNanos());
        // Volume to a half, then the track dragged right as far as it fits.
        click(257, 127, 0);
        drag(250, 114, 260, 114);
        disc = movie.discAudioPlacements().getFirst();
        assertEquals(0.5F, disc.volume(), 0.001F);
        assertEquals(55_000_000_000L, disc.startNanos());
        // Trim the disc track to half its length.
        click(343 + 5, 105 + 5, 0);
        click(257, 127, 0);
        click(397 + 5, 132 + 5, 0);
        assertEquals(92_500_000_000L, movie.discAudioPlacements().getFirst().trimEndNanos());
        // A one second fade out from the transitions tab.
        click(343 + 5, 132 + 5, 0);
        click(240, 114, 0);
        click(370 + 5, 105 + 5, 0);
        click(351 + 5, 7 + 5, 0);
        click(397 + 5, 132 + 5, 0);
        assertEquals(1, movie.discAudioPlacements().getFirst().fadeOutSeconds());
        // Playing into the track streams the disc at its volume.
        click(226, 114, 0);
        click(318, 117, 0);
        until(() -> streaming("DiscPcmAudioStream", 0.5F));
    }

    @Test
    void photographsFromExposureArePlacedPositionedScaledTimedAndFaded() throws Exception {
        ItemStack photo = new ItemStack(Exposure.Items.PHOTOGRAPH.get());
        ((PhotographItem) photo.getItem()).setFrame(photo, new Frame("splicer-photo"));
        ExposureClient.renderedExposures().put("splicer-photo", Image.of(2, 2, new int[] {RED, RED, BLUE, BLUE}));
        SplicerMoviePlayer movie = open(reel(), photo);
        click(370 + 5, 132 + 5, 0);
        drag(345, 12, 230, 114);
        // Held in the viewer, the photograph is scrolled one step larger and moved up and left.
        move(257, 60);
        minecraft.mouseHandler.onPress(0, 0, 1, 0);
        minecraft.mouseHandler.onScroll(0, 0, 1);
        move(230, 40);
        minecraft.mouseHandler.onPress(0, 0, 0, 0);
        // Its end handle goes to 120 s, then it is committed.
        drag(242, 127, 257, 127);
        click(397 + 5, 132 + 5, 0);
        var image = movie.imageOverlays().getFirst();
        assertEquals(29 * 240_000_000_000L / 110, image.startNanos(), 1_000_000L);
        assertEquals(120_000_000_000L, image.endNanos());
        assertEquals(1.1F, image.scale(), 0.001F);
        assertEquals(32 / 118F, image.x(), 0.001F);
        assertEquals(27 / 95F, image.y(), 0.001F);
        // Selected on the track, it gets a one second fade out from the transitions tab.
        click(250, 114, 0);
        click(370 + 5, 105 + 5, 0);
        click(351 + 5, 7 + 5, 0);
        click(397 + 5, 132 + 5, 0);
        assertEquals(1, movie.imageOverlays().getFirst().fadeOutSeconds());
    }

    /**
     * The dedicated case: the client leaves its integrated server and joins a dedicated server (same loopback)
     * that holds the source reel in its archive store; the local copy is removed.
     */
    @Test
    void onADedicatedServerTheSessionServesClipsFramesAndAudioAndFinalizeRendersTheFlushedEdit() throws Exception {
        ItemStack film = reel();
        UUID id = VideoFilmItem.getReelId(film).orElseThrow();
        Path local = RecordingStorage.findReelFolder(minecraft, id).orElseThrow();
        Dedicated dedicated = Dedicated.join();
        Path store = dedicated.store();
        try {
            RecordingStorage.writeTransferArchive(local, store.resolve("Player/Reel/" + id + ".zip"));
            try (var files = Files.walk(local)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
            SplicerMoviePlayer movie = open(film);
            assertTrue(RecordingStorage.isDedicatedMultiplayer(minecraft));
            assertEquals(List.of(160, 80), movie.sourceMarkers().stream().map(SplicerMoviePlayer.ClipMarker::trimEndFrame).toList());
            assertNotNull(movie.thumbnailFor(movie.sourceMarkers().get(1)));
            drag(90, 40, 201, 114);
            until(() -> near(preview(movie), RED));
            click(318, 117, 0);
            until(() -> streaming("ByteArrayAudioStream", 1.0F));
            click(318, 117, 0);
            click(397 + 5, 132 + 5, 0);
            click(385 + 5, 61 + 5, 0);
            TestGame.tick(VideoSplicerBlockEntity.RENDER_DURATION_TICKS);
            until(() -> !splicer().getItem(VideoSplicerBlockEntity.OUTPUT_SLOT).isEmpty());
            ItemStack output = splicer().getItem(VideoSplicerBlockEntity.OUTPUT_SLOT);
            assertTrue(VideoSplicerBlockEntity.hasFinalizedMarker(output));
            assertEquals(160 * 60_000_000L, DevelopedVideoFilmItem.getDurationNanos(output), 62_500_000L);
            Path archive;
            try (var files = Files.find(store, 4, (path, attributes) -> path.getFileName().toString().equals(id + ".zip"))) {
                archive = files.findFirst().orElseThrow();
            }
            try (ZipFile zip = new ZipFile(archive.toFile())) {
                assertNotNull(zip.getEntry("audio/1.ogg"));
                assertNull(zip.getEntry("recorded clips/2.gif"));
                BufferedImage first = ImageIO.read(zip.getInputStream(zip.getEntry("recorded clips/1.gif")));
                assertTrue(near(first.getRGB(first.getWidth() / 2, first.getHeight() / 2), RED));
            }
        } finally {
            close();
            dedicated.leave();
        }
    }
}
