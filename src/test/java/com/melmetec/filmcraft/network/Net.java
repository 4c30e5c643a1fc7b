/*
 * Payloads enter the server through NetworkRegistry.receiveFromClient. Outgoing ones are read back
 * per player UUID from NetworkRegistry.sentToClient, so send, got, last and await loop through the
 * server with no real connection. The remaining helpers build fixtures: players joined to a chosen
 * server, film and camera stacks tied to a reel UUID, camera stands placed beside a player, and
 * zipped reels whose GIF clips and audio come from the mod's own writers. The LAN server is
 * created on first use and reused by every later caller.
 */
package com.melmetec.filmcraft.network;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.client.GifSequenceWriter;
import com.melmetec.filmcraft.client.OggFlacWriter;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.item.FilmCameraItem;
import com.melmetec.filmcraft.content.item.VideoFilmItem;
import com.mojang.authlib.GameProfile;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.world.entity.CameraStandEntity;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Plays the clients' part: sends payloads as they do, reads what reached them, and makes reels with the mod's writers. */
final class Net {
    /**
     * Opaque ARGB colours. BufferedImage.getRGB also returns the alpha byte, so pixels read back
     * from a clip compare equal to these values.
     */
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00;
    /**
     * Encoded once when the class loads. Tests use it both as the audio written into each reel and
     * as the bytes expected back.
     */
    static final byte[] OGG = ogg();
    private static MinecraftServer lan;

    private Net() {
    }

    static void send(ServerPlayer from, CustomPacketPayload payload) {
        // Delivers the payload as if it came from this player's client connection.
        NetworkRegistry.receiveFromClient(from, payload);
    }

    static <T> List<T> got(ServerPlayer to, Class<T> type) {
        // Keeps the recorded order of everything sent to this player, filtered to one type; last
        // depends on that order.
        return NetworkRegistry.sentToClient(to.getUUID()).stream().filter(type::isInstance).map(type::cast).toList();
    }

    static <T> T last(ServerPlayer to, Class<T> type) {
        List<T> all = got(to, type);
        // Returns null, not an exception, when nothing of the type arrived; tests assert on that
        // null.
        return all.isEmpty() ? null : all.getLast();
    }

    /** Ticks the player's server (letting worker threads run) until what reached the client satisfies done. */
    static <T> List<T> await(ServerPlayer to, Class<T> type, Predicate<List<T>> done) throws InterruptedException {
        // 20-second deadline. On timeout the loop just stops and returns what arrived, so the
        // caller's own assertions report the failure.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.test(got(to, type)) && System.currentTimeMillis() < end) {
            // Ticking the server and sleeping 2 ms each round lets queued work and worker threads
            // make progress.
            to.getServer().tickServer();
            Thread.sleep(2);
        }
        return got(to, type);
    }

    /** An integrated (LAN) server beside the shared dedicated one, for the peer jobs. */
    static synchronized MinecraftServer lan() throws IOException {
        if (lan == null) {
            // Ensures the shared test server exists before the second server is constructed.
            TestGame.server();
            // Uses a fresh temporary world directory, so LAN state never mixes with the dedicated
            // server's world.
            lan = new MinecraftServer(Files.createTempDirectory("filmcraft-lan"), false);
            // Posting the event lets every listener on the NeoForge bus register its commands on
            // the LAN dispatcher, which PeerTransferTest's transfer command needs.
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(lan.getCommands().getDispatcher()));
        }
        return lan;
    }

    static ServerPlayer join(MinecraftServer server, String name) {
        // The offline-mode UUID scheme: a name-based UUID of "OfflinePlayer:" plus the name, so
        // the same name always yields the same id.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(id, name));
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    static ItemStack film(Item item, UUID reel) {
        ItemStack film = new ItemStack(item);
        VideoFilmItem.setReelId(film, reel);
        return film;
    }

    static ItemStack videoCamera(UUID reel) {
        ItemStack camera = new ItemStack(FilmcraftItems.FILM_CAMERA.get());
        ((FilmCameraItem) camera.getItem()).setLoadedFilm(camera, film(FilmcraftItems.COLOR_VIDEO_FILM.get(), reel));
        return camera;
    }

    static ItemStack loadedFilm(ItemStack camera) {
        // Throws ClassCastException if the stack's item is not a FilmCameraItem.
        return ((FilmCameraItem) camera.getItem()).getLoadedFilm(camera);
    }

    static CameraStandEntity stand(ServerPlayer near, ItemStack camera) {
        CameraStandEntity stand = new CameraStandEntity(Exposure.EntityTypes.CAMERA_STAND.get(), near.level());
        // Placed two blocks along X from the player.
        stand.setPos(near.getX() + 2, near.getY(), near.getZ());
        stand.setCamera(camera);
        // Adding the stand to the level is what lets payloads find it by entity id.
        near.level().addFreshEntity(stand);
        return stand;
    }

    /** A reel archive as a client writes it: one 4-frame GIF clip per colour and Ogg-FLAC audio for clip 1. */
    static Path reel(long revision, int... colours) throws IOException {
        // The caller owns the returned temporary file.
        Path file = Files.createTempFile("reel", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(".content-revision"));
            // The revision is stored as decimal text in the .content-revision entry.
            zip.write(Long.toString(revision).getBytes(StandardCharsets.UTF_8));
            for (int clip = 0; clip < colours.length; clip++) {
                Path gif = Files.createTempFile("clip", ".gif");
                try (GifSequenceWriter writer = GifSequenceWriter.open(gif.toFile(), 63, true)) {
                    // Each clip is four identical frames of a 40×32 image filled with a single
                    // colour.
                    BufferedImage image = new BufferedImage(40, 32, BufferedImage.TYPE_INT_RGB);
                    java.awt.Graphics2D graphics = image.createGraphics();
                    graphics.setColor(new Color(colours[clip]));
                    graphics.fillRect(0, 0, 40, 32);
                    for (int frame = 0; frame < 4; frame++) writer.writeFrame(image);
                }
                // Clip entries are numbered from 1, so colours[0] becomes "recorded clips/1.gif".
                zip.putNextEntry(new ZipEntry("recorded clips/" + (clip + 1) + ".gif"));
                zip.write(Files.readAllBytes(gif));
            }
            // There is only one audio entry, for clip 1, however many colours are given.
            zip.putNextEntry(new ZipEntry("audio/1.ogg"));
            zip.write(OGG);
        }
        return file;
    }

    private static byte[] ogg() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (OggFlacWriter writer = new OggFlacWriter(output, 44_100, 1)) {
            short[] samples = new short[1024];
            // 44,100 samples written in blocks of 1024. After 43 blocks (44,032 samples) the last
            // call writes only 44,100 − 44,032 = 68.
            for (int written = 0; written < 44_100; written += 1024) {
                // The phase uses written + i, so the sine continues smoothly across block
                // boundaries.
                for (int i = 0; i < 1024; i++) samples[i] = (short) (9000 * Math.sin((written + i) * 0.05));
                writer.write(samples, samples, Math.min(1024, 44_100 - written));
            }
        } catch (IOException exception) {
            // Wrapped as unchecked because this runs inside a static initializer.
            throw new UncheckedIOException(exception);
        }
        return output.toByteArray();
    }
}
