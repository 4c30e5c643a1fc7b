/*
 * Checks that losing a developed reel in ways only the mixins observe sends the player a
 * DeleteReelFolderPayload for that reel's id. The two cases are an item entity burned away and a
 * creative client overwriting the hotbar slot. Each JUnit method hands the static scenario of that
 * name to GameClassLoader so it runs with the mixins applied. The reel helper builds a film with a
 * known id, and deleted looks for the matching payload among those recorded as sent to the player.
 */
package com.melmetec.filmcraft.mixin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.item.VideoFilmItem;
import com.melmetec.filmcraft.network.DeleteReelFolderPayload;

import java.util.UUID;

import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.mixin.GameClassLoader;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

/** Reel loss that only the mixins see; each scenario runs in the game with mixins applied. */
class MixinReelLossTest {
    @Test
    void aReelItemEntityDestroyedByDamageDeletesTheReel() throws Throwable {
        GameClassLoader.run(Dist.DEDICATED_SERVER, MixinReelLossTest.class, "destroyReelItemEntity");
    }

    @Test
    void aCreativePlayerOverwritingAReelReportsTheRemovedCopy() throws Throwable {
        GameClassLoader.run(Dist.DEDICATED_SERVER, MixinReelLossTest.class, "overwriteReelInCreative");
    }

    static void destroyReelItemEntity() {
        ServerPlayer player = TestGame.freshPlayer();
        ServerLevel level = TestGame.level();
        // A random id per run keeps the check from matching a payload about some other reel.
        UUID reel = UUID.randomUUID();
        ItemEntity entity = new ItemEntity(level, 40.0, 64.0, 40.0, reel(reel));
        // Pickup is blocked so the nearby player cannot collect the item, which would remove it
        // without any damage.
        entity.setNeverPickUp();
        level.addFreshEntity(entity);

        // 10 damage is more than an item entity's 5 health, so the hit lands and destroys it.
        assertTrue(entity.hurt(level.damageSources().inFire(), 10.0F));
        // The ticks give the removal, and the payload it triggers, time to happen before the
        // checks.
        TestGame.tick(6);

        assertTrue(entity.isRemoved());
        assertTrue(deleted(player, reel));
    }

    static void overwriteReelInCreative() {
        ServerPlayer player = TestGame.freshPlayer();
        UUID reel = UUID.randomUUID();
        player.getInventory().setItem(0, reel(reel));
        player.setGameMode(GameType.CREATIVE);
        try {
            // Inventory-menu slot 36 is hotbar slot 0.
            player.connection.handleSetCreativeModeSlot(new ServerboundSetCreativeModeSlotPacket(36, new ItemStack(Items.SPYGLASS)));
            // The ticks let the server finish handling the replaced slot before the checks.
            TestGame.tick(6);
        } finally {
            // Survival is restored even if handling the packet throws.
            player.setGameMode(GameType.SURVIVAL);
        }

        assertTrue(player.getInventory().getItem(0).is(Items.SPYGLASS));
        assertTrue(deleted(player, reel));
    }

    private static ItemStack reel(UUID id) {
        ItemStack film = new ItemStack(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get());
        VideoFilmItem.setReelId(film, id);
        return film;
    }

    private static boolean deleted(ServerPlayer player, UUID reel) {
        // contains compares by equals, so the payload built here must equal the one that was sent
        // for the reel to count as deleted.
        return NetworkRegistry.sentToClient(player.getUUID()).contains(new DeleteReelFolderPayload(reel));
    }
}
