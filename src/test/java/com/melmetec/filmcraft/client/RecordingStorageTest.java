/*
 * Integration tests that run the test game to check how reel folders on the client's disk are
 * created, cleaned up, renamed, deleted, stored in a dedicated server's archive and restored from
 * it. Each test makes folders through RecordingStorage.reelFolder and adds a one-frame GIF with
 * the shared recorded helper. It then triggers a game path (a rejoin, a payload, an inventory scan
 * or a disconnect) and polls with Reels.until while the game ticks. The tests that take a
 * ServerPlayer end with TestGame.freshPlayer so that reels added here do not carry over, and the
 * dedicated-server tests leave the server in finally blocks.
 */
package com.melmetec.filmcraft.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.item.FilmCameraItem;
import com.melmetec.filmcraft.network.DeleteReelFolderPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class RecordingStorageTest {
    /** A reel folder as the recorder makes it, with one finished clip. */
    private static Path recorded(Minecraft minecraft, UUID reel) throws Exception {
        // The folder is made for the reel's own film item; the first test checks that the folder
        // stores the reel UUID in ".reel-id".
        Path folder = RecordingStorage.reelFolder(minecraft, reel, Reels.film(reel));
        // A single frame in clip 1 gives the folder a finished clip, which the login cleanup
        // keeps.
        Reels.clip(folder.resolve("recorded clips/1.gif"), 1);
        return folder;
    }

    @Test
    void onLoginLeftoversAndEmptyFoldersGoAndTheScanRenamesAFolderAfterItsItem() throws Exception {
        Minecraft minecraft = TestGame.minecraft();
        ServerPlayer player = TestGame.freshPlayer();
        UUID reel = UUID.randomUUID();
        Path folder = recorded(minecraft, reel);
        // The marker file holds exactly the UUID text, with no trailing newline.
        assertEquals(reel.toString(), Files.readString(folder.resolve(".reel-id")));
        // A .png beside the finished GIF must be gone from the renamed folder after the rescan,
        // while 1.gif stays.
        Path working = Files.createFile(folder.resolve("recorded clips/2.png"));
        // A folder for a second reel with no clip at all, on a film nobody holds; the wait below
        // requires it to be deleted.
        Path empty = RecordingStorage.reelFolder(minecraft, UUID.randomUUID(), Reels.film(UUID.randomUUID()));
        // A ".download-" sibling directory, which the rejoin must also remove.
        Path download = Files.createDirectories(folder.resolveSibling(".download-" + UUID.randomUUID()));
        ItemStack film = Reels.film(reel);
        // The custom name contains ':' and '?', which the expected folder name replaces with '_',
        // so "Trip: Day 1?" becomes "Trip_ Day 1_".
        film.set(DataComponents.CUSTOM_NAME, Component.literal("Trip: Day 1?"));
        player.getInventory().add(film);
        // The client joins again, as the launcher joins it at start.
        Launcher.joinClient();
        Path renamed = folder.resolveSibling("Trip_ Day 1_");
        // Waits for both effects together, because the rename and the deletion may land on
        // different ticks.
        Reels.until(5, () -> Files.isDirectory(renamed) && !Files.exists(empty));
        assertFalse(Files.exists(folder));
        assertFalse(Files.exists(download));
        assertFalse(Files.exists(renamed.resolve(working.getFileName().toString())));
        assertTrue(Files.isRegularFile(renamed.resolve("recorded clips/1.gif")));
        // Drops the renamed film from the inventory before other tests run.
        TestGame.freshPlayer();
    }

    @Test
    void aDeleteReelFolderPayloadRemovesTheFolderOfAReelNoLongerHeldOnly() throws Exception {
        Minecraft minecraft = TestGame.minecraft();
        ServerPlayer player = TestGame.freshPlayer();
        // Only the held reel is put in the inventory; gone exists solely as a folder on disk.
        UUID gone = UUID.randomUUID(), held = UUID.randomUUID();
        Path goneFolder = recorded(minecraft, gone);
        Path heldFolder = recorded(minecraft, held);
        player.getInventory().add(Reels.film(held));
        // Both reels get a delete request, so the test shows that the held one is refused by the
        // client rather than simply never asked for.
        PacketDistributor.sendToPlayer(player, new DeleteReelFolderPayload(gone));
        PacketDistributor.sendToPlayer(player, new DeleteReelFolderPayload(held));
        // Ninety ticks are just short of the 100-tick delay named in the message, so the folder
        // must still be there.
        TestGame.tick(90);
        assertTrue(Files.exists(goneFolder), "deletion waits 100 ticks");
        Reels.until(5, () -> !Files.exists(goneFolder));
        // Forty more ticks take the held reel's request well past the same delay, after which its
        // folder must still exist.
        TestGame.tick(40);
        assertTrue(Files.exists(heldFolder));
        TestGame.freshPlayer();
    }

    /** The client on a dedicated server: its held reel goes to the server's archive and comes back into a new folder. */
    @Test
    void onADedicatedServerAHeldReelIsStoredInTheArchiveAndDownloadedBackWhenItsFolderIsGone() throws Exception {
        Minecraft minecraft = TestGame.minecraft();
        UUID reel = UUID.randomUUID();
        // Connects the client to a dedicated server for this test; leave in the finally block
        // disconnects it even when an assertion fails.
        Dedicated dedicated = Dedicated.join();
        try {
            Path folder = recorded(minecraft, reel);
            byte[] gif = Files.readAllBytes(folder.resolve("recorded clips/1.gif"));
            // The camera starts empty and gets this reel's film loaded, so that holding it
            // announces this reel.
            ItemStack camera = CameraPlay.camera(null, null);
            ((FilmCameraItem) camera.getItem()).setLoadedFilm(camera, Reels.film(reel));
            CameraPlay.hold(camera);
            // The inventory scan announces the reel; the server asks for its zip (mode 2) and stores it.
            Path stored = dedicated.store().resolve("Player/" + folder.getFileName() + "/" + reel + ".zip");
            Reels.until(10, () -> Files.isRegularFile(stored));
            try (ZipFile zip = new ZipFile(stored.toFile())) {
                // Zip entries keep the path relative to the reel folder, so the GIF bytes are
                // found under "recorded clips/1.gif".
                assertArrayEquals(gif, zip.getInputStream(zip.getEntry("recorded clips/1.gif")).readAllBytes());
            }
            try (var files = Files.walk(folder)) {
                // Reverse order lists children before their parents, so each directory is already
                // empty when it is deleted.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
            // Recording onto it is refused and the reel is fetched from the archive (mode 0).
            minecraft.gui.getChat().clearMessages(false);
            // Recording onto a reel whose folder is missing triggers the download described above
            // instead of a take.
            CameraPlay.shoot(camera, true);
            Reels.until(10, () -> Reels.chatSays("Reel download complete"));
            // The restored folder has the same path as the deleted one, and the GIF is
            // byte-identical to what was uploaded.
            assertEquals(folder, RecordingStorage.findReelFolder(minecraft, reel).orElseThrow());
            assertArrayEquals(gif, Files.readAllBytes(folder.resolve("recorded clips/1.gif")));
        } finally {
            dedicated.leave();
        }
    }

    @Test
    void onLogoutFromADedicatedServerTheCopiesItConfirmedStoringGoButOnesRecordedOnSinceStay() throws Exception {
        Minecraft minecraft = TestGame.minecraft();
        UUID gone = UUID.randomUUID(), kept = UUID.randomUUID();
        Dedicated dedicated = Dedicated.join();
        Path goneFolder, keptFolder;
        try {
            ServerPlayer player = TestGame.freshPlayer();
            goneFolder = recorded(minecraft, gone);
            keptFolder = recorded(minecraft, kept);
            // The server already stores both at their local revision.
            for (Path folder : List.of(goneFolder, keptFolder)) {
                // Picks the UUID that belongs to the folder being prepared.
                UUID reel = folder == goneFolder ? gone : kept;
                Files.writeString(folder.resolve(".content-revision"), "1");
                // Puts each archive where the server finds it, so that announcing the reel is
                // answered without an upload.
                RecordingStorage.writeTransferArchive(folder, dedicated.store().resolve("Player/" + reel + "/" + reel + ".zip"));
                player.getInventory().add(Reels.film(reel));
            }
            // Once announced, the server confirms them (SERVER_STORED) without an upload.
            Reels.until(10, () -> ClientReelTransfer.isAnnounced(gone) && ClientReelTransfer.isAnnounced(kept));
            // A few ticks let the confirmation arrive after the announce before the kept reel
            // changes.
            TestGame.tick(5);
            // Raising the kept reel's revision from 1 to 2 makes it newer than the stored copy, so
            // the logout must keep it.
            Files.writeString(keptFolder.resolve(".content-revision"), "2");
            minecraft.disconnect();
        } finally {
            dedicated.leave();
            TestGame.freshPlayer();
        }
        // After the logout only the confirmed, unchanged reel is deleted; the later check on the
        // kept folder confirms it survived.
        Reels.until(5, () -> !Files.exists(goneFolder));
        TestGame.tick(5);
        assertTrue(Files.isRegularFile(keptFolder.resolve("recorded clips/1.gif")));
    }
}
