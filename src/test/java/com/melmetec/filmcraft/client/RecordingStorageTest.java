package com.melmetec.filmcraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.network.DeleteReelFolderPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class RecordingStorageTest {
    /** A reel folder as the recorder makes it, with one finished clip. */
    private static Path recorded(Minecraft minecraft, UUID reel) throws Exception {
        Path folder = RecordingStorage.reelFolder(minecraft, reel, Reels.film(reel));
        Reels.clip(folder.resolve("recorded clips/1.gif"), 1);
        return folder;
    }

    @Test
    void onLoginLeftoversAndEmptyFoldersGoAndTheScanRenamesAFolderAfterItsItem() throws Exception {
        Minecraft minecraft = TestGame.minecraft();
        ServerPlayer player = TestGame.freshPlayer();
        UUID reel = UUID.randomUUID();
        Path folder = recorded(minecraft, reel);
        assertEquals(reel.toString(), Files.readString(folder.resolve(".reel-id")));
        Path working = Files.createFile(folder.resolve("recorded clips/2.png"));
        Path empty = RecordingStorage.reelFolder(minecraft, UUID.randomUUID(), Reels.film(UUID.randomUUID()));
        Path download = Files.createDirectories(folder.resolveSibling(".download-" + UUID.randomUUID()));
        ItemStack film = Reels.film(reel);
        film.set(DataComponents.CUSTOM_NAME, Component.literal("Trip: Day 1?"));
        player.getInventory().add(film);
        // The client joins again, as the loopback joins it at start.
        minecraft.player.connection.handleLogin(player.getId(), Level.OVERWORLD, GameType.SURVIVAL);
        player.inventoryMenu.sendAllDataToRemote();
        Path renamed = folder.resolveSibling("Trip_ Day 1_");
        Reels.until(5, () -> Files.isDirectory(renamed) && !Files.exists(empty));
        assertFalse(Files.exists(folder));
        assertFalse(Files.exists(download));
        assertFalse(Files.exists(renamed.resolve(working.getFileName().toString())));
        assertTrue(Files.isRegularFile(renamed.resolve("recorded clips/1.gif")));
        TestGame.freshPlayer();
    }

    @Test
    void aDeleteReelFolderPayloadRemovesTheFolderOfAReelNoLongerHeldOnly() throws Exception {
        Minecraft minecraft = TestGame.minecraft();
        ServerPlayer player = TestGame.freshPlayer();
        UUID gone = UUID.randomUUID(), held = UUID.randomUUID();
        Path goneFolder = recorded(minecraft, gone);
        Path heldFolder = recorded(minecraft, held);
        player.getInventory().add(Reels.film(held));
        PacketDistributor.sendToPlayer(player, new DeleteReelFolderPayload(gone));
        PacketDistributor.sendToPlayer(player, new DeleteReelFolderPayload(held));
        TestGame.tick(90);
        assertTrue(Files.exists(goneFolder), "deletion waits 100 ticks");
        Reels.until(5, () -> !Files.exists(goneFolder));
        TestGame.tick(40);
        assertTrue(Files.exists(heldFolder));
        TestGame.freshPlayer();
    }
}
