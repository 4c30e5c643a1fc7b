/*
 * Checks that a reel's stored recording is deleted only when the last copy of that reel is
 * destroyed. Each of two reels gets a server archive index entry and a dropped item entity, and
 * one reel also gets a copy in the player's inventory. Both entities are destroyed and reported to
 * ReelDestructionTracker. Only the reel with no copy left should send a DeleteReelFolderPayload to
 * the client and lose its index entry.
 */
package com.melmetec.filmcraft.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.item.VideoFilmItem;
import com.melmetec.filmcraft.network.DeleteReelFolderPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class ReelDestructionTrackerTest {
    private static ItemStack reel(UUID id) {
        ItemStack film = new ItemStack(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get());
        VideoFilmItem.setReelId(film, id);
        return film;
    }

    private static ItemEntity drop(ServerLevel level, ItemStack stack) {
        ItemEntity entity = new ItemEntity(level, 40.0, 64.0, 40.0, stack);
        // The player must not pick the drops up, or the copy counts would change before the
        // entities are destroyed.
        entity.setNeverPickUp();
        level.addFreshEntity(entity);
        return entity;
    }

    /** The dedicated server's archive index entry of a reel, which ReelTransferManager.reelDeleted removes. */
    private static Path archiveEntry(MinecraftServer server, UUID reel) throws IOException {
        // The entry is a properties file named after the reel id in the world folder's index
        // directory; the directories are created first so the write works on a fresh world.
        Path index = server.getWorldPath(LevelResource.ROOT).resolve("Frame by Frame/server recordings/.index");
        Files.createDirectories(index);
        return Files.writeString(index.resolve(reel + ".properties"), "revision=1\n");
    }

    @Test
    void aReelIsDeletedOnlyWhenItsLastCopyIsDestroyed() throws IOException {
        ServerPlayer player = TestGame.freshPlayer();
        MinecraftServer server = TestGame.server();
        ServerLevel level = TestGame.level();
        UUID lost = UUID.randomUUID();
        UUID kept = UUID.randomUUID();
        Path lostArchive = archiveEntry(server, lost);
        Path keptArchive = archiveEntry(server, kept);
        ItemEntity lostEntity = drop(level, reel(lost));
        ItemEntity keptEntity = drop(level, reel(kept));
        // This inventory copy is what keeps the kept reel alive after its dropped entity is gone.
        player.getInventory().setItem(3, reel(kept));
        // Long enough for the copy counts to be seen as stable and persisted.
        TestGame.tick(80);

        // What the item-entity mixin reports when an entity holding a reel is destroyed.
        for (ItemEntity entity : List.of(lostEntity, keptEntity)) {
            // The stack is copied before discard, so the tracker gets the reel as it was held,
            // whatever discard does to the entity's own stack.
            ItemStack before = entity.getItem().copy();
            entity.discard();
            ReelDestructionTracker.itemDestroyed(before, server);
        }
        TestGame.tick(6);

        // Only payloads for this test's two reels are counted, so deletions of any other reel sent
        // to this player do not affect the result.
        List<UUID> deleted = NetworkRegistry.sentToClient(player.getUUID()).stream()
                .filter(DeleteReelFolderPayload.class::isInstance)
                .map(payload -> ((DeleteReelFolderPayload) payload).reelId())
                .filter(Set.of(lost, kept)::contains)
                .toList();
        assertEquals(List.of(lost), deleted);
        assertFalse(Files.exists(lostArchive));
        assertTrue(Files.exists(keptArchive));
        // Removes the kept copy so it no longer counts as a living copy in later tests on the same
        // world.
        player.getInventory().clearContent();
    }
}
