/*
 * Tests the /exportFBF chat command end to end inside the game that Media.inMixinGame starts. A
 * developed reel with two clips and their audio is written to disk, the command and answers are
 * typed as chat lines, and replies are read from the chat. An export first asks Y or N with an
 * expected size. N deletes the staged movie; Y writes an mp4 that ffprobe checks. waitFor polls
 * because the prompt and result arrive only some ticks after the command.
 */
package com.melmetec.filmcraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class FilmExportCommandTest {
    /** A developed reel named "Beach Day" with two recorded clips (40x30, 8 frames each) and their audio. */
    static ItemStack reel(Minecraft minecraft) throws Exception {
        // The reel gets a random id and the custom name the command matches; reelFolder makes its
        // folder on this client.
        ItemStack film = new ItemStack(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get());
        VideoFilmItem.setReelId(film, UUID.randomUUID());
        film.set(DataComponents.CUSTOM_NAME, Component.literal("Beach Day"));
        Path folder = RecordingStorage.reelFolder(minecraft, VideoFilmItem.getReelId(film).orElseThrow(), film);
        for (int clip = 1; clip <= 2; clip++) {
            // Each clip is eight 40x30 frames with one coloured pixel stepping down the diagonal,
            // so the frames differ; the colour 0xFF0000 * clip also differs between the two clips.
            try (GifSequenceWriter gif = GifSequenceWriter.open(RecordingStorage.recordedClipsFolder(folder).resolve(clip + ".gif").toFile(), 62, true)) {
                for (int frame = 0; frame < 8; frame++) {
                    BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
                    image.setRGB(frame, frame, 0xFF0000 * clip);
                    gif.writeFrame(image);
                }
            }
            // The audio is a zeroed block written 21 times, the same total the writer's
            // constructor is given as 21 times the block length.
            short[] block = new short[OggFlacWriter.BLOCK_SIZE];
            try (OutputStream out = new FileOutputStream(RecordingStorage.audioFolder(folder).resolve(clip + ".ogg").toFile());
                 OggFlacWriter writer = new OggFlacWriter(out, 21L * block.length, 1)) {
                for (int i = 0; i < 21; i++) writer.write(block, block, block.length);
            }
        }
        return film;
    }

    static String lastChat(Minecraft minecraft) {
        // The text of the newest chat message; List.getLast throws if the chat is empty.
        return minecraft.gui.getChat().messages().getLast().getString();
    }

    static void waitFor(Minecraft minecraft, String start) throws InterruptedException {
        // Polls up to 600 ticks with 50 ms pauses, about 30 s plus tick time, then asserts with
        // the last message as the failure text.
        for (int i = 0; i < 600 && !lastChat(minecraft).startsWith(start); i++) {
            TestGame.tick(1);
            Thread.sleep(50);
        }
        assertTrue(lastChat(minecraft).startsWith(start), lastChat(minecraft));
    }

    /** ffprobe's "codec_type,width,height,r_frame_rate" lines for the streams of the movie. */
    static List<String> streams(Path movie) throws Exception {
        // Runs ffprobe from /usr/bin and prints one comma-separated line per stream without a
        // prefix. An audio stream has no width or height, so its line holds only its codec type
        // and frame rate.
        Process probe = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries",
                "stream=codec_type,width,height,r_frame_rate", "-of", "csv=p=0", movie.toString()).start();
        return new String(probe.getInputStream().readAllBytes()).lines().map(String::strip).toList();
    }

    @Test
    void exportCommandShowsTheSizeAndWritesA1080pMovieOnYes() throws Throwable {
        // Runs the static export method below, named by string, through Media.inMixinGame.
        Media.inMixinGame(FilmExportCommandTest.class, "export");
    }

    static void export() throws Exception {
        Minecraft minecraft = Media.mixinGame();
        ItemStack film = reel(minecraft);
        // The film goes in slot 3 of a fresh player; two ticks let the client's inventory catch
        // up.
        TestGame.freshPlayer().getInventory().setItem(3, film);
        TestGame.tick(2);
        Path exports = minecraft.gameDirectory.toPath().resolve("Frame by Frame/exported frame by frame videos");
        try {
            // A name that no reel in the inventory has is refused at once.
            Launcher.handleLine("/exportFBF Holiday");
            assertEquals("No developed video reel named \"Holiday\" is in your inventory.", lastChat(minecraft));

            // An export is started by reel id, then at once another by name; the second is refused
            // while the first is pending. The size prompt that follows belongs to the export
            // started by id.
            Launcher.handleLine("/exportFBF " + VideoFilmItem.getReelId(film).orElseThrow());
            Launcher.handleLine("/exportFBF Beach Day");
            assertEquals("A Frame by Frame video is already being exported.", lastChat(minecraft));
            waitFor(minecraft, "the video will be ");
            assertTrue(lastChat(minecraft).matches("the video will be [0-9.]+ [KM]B, do you wish do continue\\? Y/N"), lastChat(minecraft));
            // N cancels. After a short pause, the staging folder beside the exports folder must be
            // empty and no movie written.
            Launcher.handleLine("N");
            assertEquals("Export canceled.", lastChat(minecraft));
            Thread.sleep(300);
            try (var staged = Files.list(exports.resolveSibling(".export staging"))) {
                assertEquals(0, staged.count(), "the staged movie is deleted");
            }
            assertFalse(Files.exists(exports.resolve("Beach Day.mp4")));

            // The lowercase name still finds the reel named Beach Day.
            Launcher.handleLine("/exportFBF beach day");
            waitFor(minecraft, "the video will be ");
            Launcher.handleLine("Y");
            waitFor(minecraft, "Export complete: ");
            assertEquals("Export complete: Beach Day.mp4", lastChat(minecraft));
            // The movie is 1920 by 1080 at 16 frames per second, with one audio stream.
            assertEquals(List.of("video,1920,1080,16/1", "audio,0/0"), streams(exports.resolve("Beach Day.mp4")));

            // One clip without audio: the movie is silent rather than out of step, under the next free name.
            Files.delete(RecordingStorage.findPlaybackFolder(minecraft, film).orElseThrow().resolve("audio/2.ogg"));
            Launcher.handleLine("/exportFBF Beach Day");
            waitFor(minecraft, "the video will be ");
            Launcher.handleLine("Y");
            waitFor(minecraft, "Export complete: ");
            // The first movie still exists, so this one is named Beach Day 2.mp4, and it carries a
            // video stream only.
            assertEquals(List.of("video,1920,1080,16/1"), streams(exports.resolve("Beach Day 2.mp4")));
        } finally {
            // The player is reset even when an assertion above fails.
            TestGame.freshPlayer();
            TestGame.tick(2);
        }
    }
}
