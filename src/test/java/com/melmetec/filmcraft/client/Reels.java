package com.melmetec.filmcraft.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.world.item.ItemStack;

/** Reels made with the mod's own writers, and a wait that keeps the game ticking. */
final class Reels {
    private Reels() {
    }

    /** A colour video film of the reel with some frames used. */
    static ItemStack film(UUID reel) {
        ItemStack film = new ItemStack(FilmcraftItems.COLOR_VIDEO_FILM.get());
        VideoFilmItem.setReelId(film, reel);
        VideoFilmItem.setUsedFrames(film, 16);
        return film;
    }

    /** A GIF clip of noise frames (about 35 KB a frame, so a few frames span several transfer chunks). */
    static byte[] clip(Path file, int frames) throws IOException {
        Files.createDirectories(file.getParent());
        Random random = new Random(frames);
        try (GifSequenceWriter writer = GifSequenceWriter.open(file.toFile(), 63, true)) {
            for (int frame = 0; frame < frames; frame++) {
                BufferedImage image = new BufferedImage(200, 160, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 160; y++) for (int x = 0; x < 200; x++) image.setRGB(x, y, random.nextInt());
                writer.writeFrame(image);
            }
        }
        return Files.readAllBytes(file);
    }

    static boolean chatSays(String text) {
        return TestGame.minecraft().gui.getChat().messages().stream().anyMatch(line -> line.getString().contains(text));
    }

    /** Ticks server and client (worker threads run meanwhile) until done, for at most the given seconds. */
    static void until(int seconds, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            TestGame.tick(1);
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean(), "timed out");
    }
}
