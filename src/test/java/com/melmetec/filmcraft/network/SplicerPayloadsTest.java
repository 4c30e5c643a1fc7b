/*
 * Tests the video splicer's payloads against a splicer block placed beside the player with its
 * menu open. They cover renaming the film, linking legacy reels as finalized, accepting a client
 * render result on the LAN server, a server-side splicing session (clips, composited frames,
 * audio, stored edits and close), and a server-side finalize that writes the output reel's
 * archive. Payloads aimed at the menu carry its containerId from menu(). Session and edit payloads
 * also carry the dimension and block position. After each test the menu is closed and the splicer
 * is emptied and removed.
 */
package com.melmetec.filmcraft.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftBlocks;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.blockentity.VideoSplicerBlockEntity;
import com.melmetec.filmcraft.content.item.DevelopedVideoFilmItem;
import com.melmetec.filmcraft.content.item.VideoFilmItem;
import com.melmetec.filmcraft.world.inventory.VideoSplicerMenu;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SplicerPayloadsTest {
    /**
     * One clip, clip 1, starting at 0 ns. The block entity stores the string unchanged.
     */
    private static final String EDIT = "{\"clips\":[{\"clip\":1,\"startNanos\":0}]}";
    /**
     * Not final: one test replaces it with a player on the LAN server.
     */
    private ServerPlayer player = TestGame.freshPlayer();
    private VideoSplicerBlockEntity splicer;
    private final UUID reel = UUID.randomUUID();

    /** Places a splicer beside the player, loads the films and opens its menu. */
    private VideoSplicerBlockEntity open(ItemStack... films) {
        BlockPos pos = player.blockPosition().offset(-2, 0, 1);
        player.level().setBlockAndUpdate(pos, FilmcraftBlocks.VIDEO_SPLICER.get().defaultBlockState());
        splicer = (VideoSplicerBlockEntity) player.level().getBlockEntity(pos);
        // Films go into slots 0, 1, 2… in the order given, which is the menu's order.
        for (int slot = 0; slot < films.length; slot++) splicer.setItem(slot, films[slot]);
        // Opening the menu makes player.containerMenu this splicer's, which menu() reads.
        player.openMenu(splicer);
        return splicer;
    }

    private static ItemStack developed(UUID reel) {
        return Net.film(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get(), reel);
    }

    private int menu() {
        return player.containerMenu.containerId;
    }

    private ResourceLocation dimension() {
        return player.level().dimension().location();
    }

    @AfterEach
    void removeSplicer() {
        player.closeContainer();
        if (splicer != null) {
            splicer.clearContent();
            player.level().removeBlock(splicer.getBlockPos(), false);
        }
    }

    @Test
    void renamingTheSplicerFilmTrimsTheNameAndABlankOneClearsIt() {
        open(developed(reel));
        String plain = splicer.getItem(0).getHoverName().getString();
        // Surrounding spaces are trimmed from the new name.
        Net.send(player, new RenameSplicerFilmPayload(menu(), "  Trip  "));
        assertEquals("Trip", splicer.getItem(0).getHoverName().getString());
        // A blank name clears the custom name and restores the plain hover name.
        Net.send(player, new RenameSplicerFilmPayload(menu(), " "));
        assertEquals(plain, splicer.getItem(0).getHoverName().getString());
    }

    @Test
    void aLegacyReelIsLinkedAsFinalizedOnlyWhenItsNameSaysEdited() {
        // A legacy film without a reel id whose name ends in "(edited)".
        ItemStack edited = new ItemStack(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get());
        edited.set(DataComponents.CUSTOM_NAME, Component.literal("Trip (edited)"));
        open(edited, new ItemStack(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get()));
        // Both slots are sent a reel id, but only slot 0's "(edited)" film takes it. Slot 1 stays
        // without an id.
        Net.send(player, new MarkSplicerFinalizedPayload(menu(), 0, reel, true));
        Net.send(player, new MarkSplicerFinalizedPayload(menu(), 1, UUID.randomUUID(), true));
        assertEquals(reel, VideoFilmItem.getReelId(splicer.getItem(0)).orElseThrow());
        assertTrue(VideoSplicerBlockEntity.hasFinalizedMarker(splicer.getItem(0)));
        assertTrue(VideoFilmItem.getReelId(splicer.getItem(1)).isEmpty());
    }

    @Test
    void aClientRenderResultFinishesTheFinalizationOnAnIntegratedServer() throws Exception {
        player = Net.join(Net.lan(), "Editor");
        open(developed(reel));
        assertTrue(player.containerMenu.clickMenuButton(player, VideoSplicerMenu.FINALIZE_BUTTON_ID));
        // Reports a finished render lasting 5,000,000,000 ns, which the output film keeps as its
        // duration.
        Net.send(player, new SplicerRenderResultPayload(dimension(), splicer.getBlockPos(), reel, true, 5_000_000_000L));
        // The loop runs RENDER_DURATION_TICKS + 1 ticks, because the bound is inclusive.
        for (int tick = 0; tick <= VideoSplicerBlockEntity.RENDER_DURATION_TICKS; tick++) player.getServer().tickServer();
        ItemStack output = splicer.getItem(VideoSplicerBlockEntity.OUTPUT_SLOT);
        assertTrue(VideoSplicerBlockEntity.hasFinalizedMarker(output));
        assertEquals(5_000_000_000L, DevelopedVideoFilmItem.getDurationNanos(output));
        // Removes the splicer now, while the LAN player still exists. Setting splicer to null
        // stops @AfterEach from removing it a second time.
        removeSplicer();
        splicer = null;
        player.getServer().getPlayerList().remove(player);
    }

    @Test
    void aServerSplicerSessionServesClipsFramesAudioSavesEditsAndCloses() throws Exception {
        UUID other = UUID.randomUUID();
        ServerReelArchiveManager.install(player, reel, 1, "Red", Net.reel(1, Net.RED));
        ServerReelArchiveManager.install(player, other, 1, "Blue", Net.reel(1, Net.BLUE));
        // A legacy reel without an id comes first in the menu; the session leaves it out.
        open(new ItemStack(FilmcraftItems.DEVELOPED_BLACK_AND_WHITE_VIDEO_FILM.get()), developed(reel), developed(other));
        UUID session = UUID.randomUUID();
        BlockPos pos = splicer.getBlockPos();
        // Listing other before reel contradicts the menu's slot order, so no clip payloads arrive
        // even after a tick.
        Net.send(player, new ServerSplicerOpenPayload(menu(), dimension(), pos, session, List.of(other, reel)));
        TestGame.tick(1);
        assertTrue(Net.got(player, ServerSplicerClipPayload.class).isEmpty(), "reels out of the menu's order are refused");
        Net.send(player, new ServerSplicerOpenPayload(menu(), dimension(), pos, session, List.of(reel, other)));
        List<ServerSplicerClipPayload> clips = Net.await(player, ServerSplicerClipPayload.class, got -> !got.isEmpty() && got.getLast().last());
        assertEquals(List.of(reel, other), clips.stream().map(ServerSplicerClipPayload::reelId).toList());
        // Each clip from Net.reel has 4 frames and audio for clip 1. The thumbnail is 156 px wide,
        // not the clip's 40.
        assertEquals(4, clips.getFirst().frameCount());
        assertTrue(clips.getFirst().hasAudio());
        assertTrue(clips.getFirst().color(), "the colour comes from the reel's own film");
        BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(clips.getFirst().thumbnailPng()));
        assertEquals(156, thumbnail.getWidth());
        assertEquals(Net.RED, thumbnail.getRGB(10, 10));

        // Request id 7 comes back in the reply's requestId. The assertion message describes the
        // mix as half red over blue, half faded to black.
        Net.send(player, new ServerSplicerFrameRequestPayload(session, 7, 0, reel, 1, 0, true, other, 1, 0, 0.5f, 0xFF000000, 0.5f));
        ServerSplicerFramePayload frame = Net.await(player, ServerSplicerFramePayload.class, got -> !got.isEmpty()).getLast();
        int rgb = ImageIO.read(new ByteArrayInputStream(frame.png())).getRGB(5, 5);
        // Red 255 mixed half-and-half with blue gives about 127 per channel, and halving again
        // towards black gives about 64. The tolerance of 2 absorbs rounding.
        assertEquals(64, rgb >> 16 & 255, 2, "half red over blue, half faded to black");
        assertEquals(64, rgb & 255, 2);

        Net.send(player, new ServerSplicerAudioRequestPayload(session, reel, 1));
        List<ServerSplicerAudioPayload> audio = Net.await(player, ServerSplicerAudioPayload.class, got -> !got.isEmpty() && got.getLast().last());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        audio.forEach(chunk -> bytes.writeBytes(chunk.data()));
        assertArrayEquals(Net.OGG, bytes.toByteArray());

        Net.send(player, new ServerSplicerEditPayload(menu(), dimension(), pos, reel, EDIT));
        assertEquals(EDIT, splicer.serverEditJson(reel));
        // After the close, request 8 gets no reply. Twenty ticks with short sleeps leave time for
        // one, and the last frame is still request 7.
        Net.send(player, new ServerSplicerClosePayload(session));
        Net.send(player, new ServerSplicerFrameRequestPayload(session, 8, 0, reel, 1, 1, false, reel, 0, 0, 0f, -1, 0f));
        for (int tick = 0; tick < 20; tick++, Thread.sleep(5)) TestGame.tick(1);
        assertEquals(7, Net.last(player, ServerSplicerFramePayload.class).requestId());
    }

    @Test
    void finalizingWithAStoredEditRendersTheClipAndAudioIntoTheOutputReelsArchive() throws Exception {
        ServerReelArchiveManager.install(player, reel, 1, "Render", Net.reel(1, Net.RED));
        open(developed(reel));
        // The edit is stored before finalizing, so the server render uses it.
        Net.send(player, new ServerSplicerEditPayload(menu(), dimension(), splicer.getBlockPos(), reel, EDIT));
        assertTrue(player.containerMenu.clickMenuButton(player, VideoSplicerMenu.FINALIZE_BUTTON_ID));
        long end = System.currentTimeMillis() + 30_000;
        // Ticks until the output slot fills or 30 seconds pass, sleeping 5 ms on every twentieth
        // tick.
        for (int tick = 0; splicer.getItem(VideoSplicerBlockEntity.OUTPUT_SLOT).isEmpty() && System.currentTimeMillis() < end; tick++) {
            TestGame.tick(1);
            if (tick % 20 == 0) Thread.sleep(5);
        }
        ItemStack output = splicer.getItem(VideoSplicerBlockEntity.OUTPUT_SLOT);
        assertTrue(VideoSplicerBlockEntity.hasFinalizedMarker(output));
        assertTrue(DevelopedVideoFilmItem.getDurationNanos(output) > 0);
        // The archive is looked up by the input reel's id. Its first clip's centre is strongly red
        // and its audio entry exists.
        try (ZipFile zip = new ZipFile(ServerReelArchiveManager.find(TestGame.server(), reel).orElseThrow().archive().toFile())) {
            BufferedImage frame = ImageIO.read(zip.getInputStream(zip.getEntry("recorded clips/1.gif")));
            assertTrue((frame.getRGB(frame.getWidth() / 2, frame.getHeight() / 2) >> 16 & 255) > 200);
            assertFalse(zip.getEntry("audio/1.ogg") == null);
        }
    }
}
