/*
 * Drives the video splicer through its menu, client payloads and ticks. The first test opens the
 * menu on the test server, checks the client-side menu rebuilt from the open-screen data, the
 * refusal of undeveloped film, the limit of four reels, renaming, and the drops on breaking. The
 * second runs finalization on a separate integrated server, where the host reports the render
 * result. A reported render merges the loaded reels into one edited reel; an unreported one times
 * out and leaves the reel in place. Clicks and placement come from ProjectorBlockTest's helpers.
 */
package com.melmetec.filmcraft.content.block;

import static com.melmetec.filmcraft.content.block.ProjectorBlockTest.breakAndCollect;
import static com.melmetec.filmcraft.content.block.ProjectorBlockTest.reel;
import static com.melmetec.filmcraft.content.block.ProjectorBlockTest.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.blockentity.VideoSplicerBlockEntity;
import com.melmetec.filmcraft.content.item.VideoFilmItem;
import com.melmetec.filmcraft.network.RenameSplicerFilmPayload;
import com.melmetec.filmcraft.world.inventory.VideoSplicerMenu;

import com.melmetec.filmcraft.content.item.DevelopedVideoFilmItem;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.file.Files;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class VideoSplicerBlockTest {
    private static final BlockPos POS = new BlockPos(-2, 64, 1);

    @Test
    void splicerOpensItsMenuTakesUpToFourDevelopedReelsRenamesAndDropsThem() {
        ServerPlayer player = TestGame.freshPlayer();
        ServerLevel level = TestGame.level();
        use(player, POS, new ItemStack(FilmcraftItems.VIDEO_SPLICER.get()));
        use(player, POS, ItemStack.EMPTY);
        // The last OpenScreen packet sent to this connection is the one produced by the click that
        // just opened the splicer.
        var open = player.connection.recentMessages().stream()
                .filter(ServerGamePacketListenerImpl.OpenScreen.class::isInstance)
                .map(ServerGamePacketListenerImpl.OpenScreen.class::cast).reduce((first, second) -> second).orElseThrow();
        // Rebuilding the menu from the packet's extra data, as a client would, proves the splicer
        // position is written into that data.
        VideoSplicerMenu clientMenu = VideoSplicerMenu.fromBuffer(open.containerId(), player.getInventory(),
                new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(open.extraData()), level.registryAccess()));
        assertEquals(POS, clientMenu.splicerPos());
        VideoSplicerMenu menu = assertInstanceOf(VideoSplicerMenu.class, player.containerMenu);

        // An undeveloped reel is refused by the edit slots.
        menu.setCarried(new ItemStack(FilmcraftItems.COLOR_VIDEO_FILM.get()));
        // A left click with the undeveloped reel on the cursor leaves edit slot 0 empty.
        menu.clicked(0, 0, ClickType.PICKUP, player);
        assertTrue(menu.getEditItem(0).isEmpty());
        menu.setCarried(ItemStack.EMPTY);

        // Shift-clicking five developed reels from the hotbar (menu slots 41..45) loads four.
        for (int i = 0; i < 5; i++) player.getInventory().setItem(i, reel(UUID.randomUUID()));
        // Only four reels go into the splicer; the fifth shift-click leaves its reel in hotbar
        // slot 4 instead of dropping it.
        for (int i = 0; i < 5; i++) menu.clicked(41 + i, 0, ClickType.QUICK_MOVE, player);
        assertEquals(4, menu.getFilms().size());
        assertFalse(player.getInventory().getItem(4).isEmpty());

        // The rename names the open menu by container id and is applied trimmed to the reel in
        // edit slot 0.
        NetworkRegistry.receiveFromClient(player, new RenameSplicerFilmPayload(menu.containerId, "  Holiday  "));
        assertEquals("Holiday", menu.getEditItem(0).getHoverName().getString());

        player.closeContainer();
        List<ItemStack> drops = breakAndCollect(player, POS);
        // Breaking the block drops all four loaded reels, and the renamed one keeps its new name.
        assertEquals(4, drops.stream().filter(FilmcraftItems::isDevelopedFilm).count());
        assertTrue(drops.stream().anyMatch(stack -> stack.getHoverName().getString().equals("Holiday")));
    }

    @Test
    void finalizeRendersEachReelIntoOneEditedReelOrTimesOutWithoutAResult() throws IOException {
        // TestGame's main server is started before the second server is built, so the tick at the
        // end of the test has a server to run.
        TestGame.server();
        // On an integrated server the client renders and reports the result.
        MinecraftServer server = new MinecraftServer(Files.createTempDirectory("filmcraft-integrated"), false);
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Host"));
        server.getPlayerList().placeNewPlayer(player);
        use(player, POS, new ItemStack(FilmcraftItems.VIDEO_SPLICER.get()));
        use(player, POS, ItemStack.EMPTY);
        VideoSplicerMenu menu = assertInstanceOf(VideoSplicerMenu.class, player.containerMenu);
        VideoSplicerBlockEntity splicer = assertInstanceOf(VideoSplicerBlockEntity.class, level.getBlockEntity(POS));
        UUID first = UUID.randomUUID();
        // Reels are put straight into block entity slots 3 and 7, bypassing the menu.
        splicer.setItem(3, reel(first));
        splicer.setItem(7, reel(UUID.randomUUID()));

        assertTrue(menu.clickMenuButton(player, VideoSplicerMenu.FINALIZE_BUTTON_ID));
        assertTrue(menu.isRendering());
        // A report from a random player id is refused even for the right reel; the same report
        // from the host, who started the render, is accepted.
        assertFalse(splicer.completeFinalization(UUID.randomUUID(), first, true, 1L));
        assertTrue(splicer.completeFinalization(player.getUUID(), first, true, 3_000_000_000L));
        // After one render period the reel from slot 7 has left its slot, yet the menu still
        // reports rendering.
        tick(level, VideoSplicerBlockEntity.RENDER_DURATION_TICKS);
        assertTrue(splicer.getItem(7).isEmpty());
        assertTrue(menu.isRendering());
        // A hopper below pulls neither the reel being rendered nor the one staged for the merge.
        SimpleContainer hopper = new SimpleContainer(5);
        // RENDER_SLOT holds the reel being rendered and VISIBLE_INVENTORY_SIZE, the first index
        // past the visible slots, the reel staged for the merge; both are occupied and refused to
        // a hopper's container.
        for (int slot : new int[] {VideoSplicerBlockEntity.RENDER_SLOT, VideoSplicerBlockEntity.VISIBLE_INVENTORY_SIZE}) {
            assertFalse(splicer.getItem(slot).isEmpty());
            assertFalse(splicer.canTakeItem(hopper, slot, splicer.getItem(slot)));
        }
        tick(level, VideoSplicerBlockEntity.RENDER_DURATION_TICKS);
        ItemStack output = splicer.getItem(VideoSplicerBlockEntity.OUTPUT_SLOT);
        // The merged reel keeps the id of the slot 3 reel, the one named in the accepted report.
        assertEquals(first, VideoFilmItem.getReelId(output).orElseThrow());
        assertTrue(VideoSplicerBlockEntity.hasFinalizedMarker(output));
        assertTrue(output.getHoverName().getString().endsWith(" (edited)"));
        // The reported 3,000,000,000 nanoseconds, three seconds, becomes the output reel's
        // duration.
        assertEquals(3_000_000_000L, DevelopedVideoFilmItem.getDurationNanos(output));
        // All slots except the output are emptied, including the render and staging slots.
        for (int slot = 0; slot < VideoSplicerBlockEntity.INVENTORY_SIZE; slot++) {
            if (slot != VideoSplicerBlockEntity.OUTPUT_SLOT) assertTrue(splicer.getItem(slot).isEmpty());
        }

        splicer.setItem(VideoSplicerBlockEntity.OUTPUT_SLOT, ItemStack.EMPTY);
        // Second run: the output is cleared and a single reel is loaded, and this time no
        // completion is reported.
        splicer.setItem(2, reel(UUID.randomUUID()));
        assertTrue(menu.clickMenuButton(player, VideoSplicerMenu.FINALIZE_BUTTON_ID));
        // 20 * 60 * 15 is 18000 ticks, fifteen minutes at 20 ticks per second; rendering is still
        // on after 17999 and ends on the 18000th with no result.
        tick(level, 20 * 60 * 15 - 1);
        assertTrue(menu.isRendering());
        tick(level, 1);
        assertFalse(menu.isRendering());
        // Timing out leaves the reel in slot 2 as developed film.
        assertTrue(FilmcraftItems.isDevelopedFilm(splicer.getItem(2)));
        // The main server checks the merged-away reel queued by the finished render.
        TestGame.tick(1);
    }

    private static void tick(ServerLevel level, int ticks) {
        // The supplier tells the level whether time is left in the tick; returning false gives it
        // no spare time. Only this level is ticked, not its server's loop.
        for (int i = 0; i < ticks; i++) level.tick(() -> false);
    }
}
