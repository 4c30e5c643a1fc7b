/*
 * Runs on the dedicated test server. The first test uploads a reel to the server archive in
 * 24,576-byte chunks, checks where and how it is stored, serves it to another player from a resume
 * offset, and deletes it through ReelTransferManager.reelDeleted. The second installs a reel with
 * ServerReelArchiveManager.install, places a projector holding film with that reel id, and
 * collects the frame and audio payloads it streams. Installing a second revision must start a new
 * stream session. Both tests use Net.await because these payloads only arrive while the server
 * ticks.
 */
package com.melmetec.filmcraft.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftBlocks;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.blockentity.ProjectorBlockEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

/** Dedicated-server jobs: the reel archive (store, download, deletion) and projector streaming. */
class ServerArchiveTest {
    private final ServerPlayer player = TestGame.freshPlayer();
    private final UUID reel = UUID.randomUUID();

    private ReelTransferInstructionPayload lastTo(ServerPlayer to) {
        return Net.last(to, ReelTransferInstructionPayload.class);
    }

    @Test
    void storedReelIsServedWithResumeAndRemovedWithTheReel() throws Exception {
        // Precondition: the archive behaviour under test requires a dedicated server.
        assertTrue(TestGame.server().isDedicatedServer());
        byte[] zip = new byte[50_000];
        new Random(5).nextBytes(zip);
        // Announcing on a dedicated server makes the server ask this player for an upload: action
        // 1 with mode 2.
        Net.send(player, ReelTransferControlPayload.available(reel, 5, "Stored/Reel"));
        ReelTransferInstructionPayload upload = lastTo(player);
        assertEquals(1, upload.action());
        assertEquals(2, upload.mode());
        // For 50,000 bytes the chunks are 0–24,576, 24,576–49,152 and 49,152–50,000, a last chunk
        // of 848 bytes.
        for (int index = 0, from = 0; from < zip.length; index++, from += 24576) {
            int to = Math.min(zip.length, from + 24576);
            Net.send(player, new ReelUploadChunkPayload(upload.transferId(), index, to == zip.length, zip.length, Arrays.copyOfRange(zip, from, to)));
        }
        // Action 7 follows the final chunk.
        assertEquals(7, lastTo(player).action());
        // The slash in "Stored/Reel" becomes an underscore in the folder name, and the file sits
        // under the player's name and is named after the reel id.
        Path stored = TestGame.server().getWorldPath(LevelResource.ROOT)
                .resolve("Frame by Frame/server recordings/Player/Stored_Reel/" + reel + ".zip");
        assertArrayEquals(zip, Files.readAllBytes(stored));
        Net.send(player, ReelTransferControlPayload.available(reel, 5, "Stored/Reel"));
        assertEquals(7, lastTo(player).action(), "a revision already stored is not uploaded again");

        ServerPlayer viewer = TestGame.addPlayer("ArchiveViewer");
        // The viewer's query starts a download at once (action 2) with the full stored size.
        Net.send(viewer, ReelTransferControlPayload.query(reel, 0, (byte) 0));
        ReelTransferInstructionPayload start = lastTo(viewer);
        assertEquals(2, start.action());
        assertEquals(zip.length, start.size());
        // Resuming at one chunk makes the first chunk served index 1, carrying the bytes from
        // offset 24,576 onwards.
        Net.send(viewer, ReelTransferControlPayload.downloadReady(reel, start.transferId(), (byte) 0, 24576));
        List<ReelDownloadChunkPayload> chunks = Net.await(viewer, ReelDownloadChunkPayload.class,
                got -> !got.isEmpty() && got.getLast().last());
        assertEquals(1, chunks.getFirst().index());
        assertArrayEquals(Arrays.copyOfRange(zip, 24576, zip.length), PeerTransferTest.concat(chunks));
        TestGame.server().getPlayerList().remove(viewer);

        ReelTransferManager.reelDeleted(TestGame.server(), reel);
        assertFalse(Files.exists(stored));
    }

    @Test
    void projectorStreamsFramesAndAudioInChunksAndANewRevisionStartsANewSession() throws Exception {
        ServerReelArchiveManager.install(player, reel, 1, "Projected", Net.reel(1, Net.RED, Net.BLUE));
        BlockPos pos = player.blockPosition().offset(3, 0, 0);
        player.level().setBlockAndUpdate(pos, FilmcraftBlocks.PROJECTOR.get().defaultBlockState());
        ProjectorBlockEntity projector = (ProjectorBlockEntity) player.level().getBlockEntity(pos);
        // Setting film with this reel id is what starts the projector streaming.
        projector.setFilm(Net.film(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get(), reel));
        // Paused at the start, so the streamed frame stays clip 1's first while the decoder works.
        ServerProjectorFramePayload first = Net.await(player, ServerProjectorFramePayload.class, got -> !got.isEmpty()).getFirst();
        assertEquals(reel, first.reelId());
        // The first frame comes from clip 1, which is red.
        assertEquals(Net.RED, ImageIO.read(new ByteArrayInputStream(first.png())).getRGB(5, 5));
        List<ServerProjectorAudioPayload> audio = Net.await(player, ServerProjectorAudioPayload.class,
                got -> !got.isEmpty() && got.getLast().last());
        // The audio spans more than one chunk, and the chunks joined together equal the reel's Ogg
        // bytes.
        assertTrue(audio.size() > 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        audio.forEach(chunk -> bytes.writeBytes(chunk.data()));
        assertArrayEquals(Net.OGG, bytes.toByteArray());

        // Revision 2 has a single green clip. The await waits for a frame whose session differs
        // from the first.
        ServerReelArchiveManager.install(player, reel, 2, "Projected", Net.reel(2, Net.GREEN));
        ServerProjectorFramePayload next = Net.await(player, ServerProjectorFramePayload.class,
                got -> got.getLast().streamSession() != first.streamSession()).getLast();
        assertNotEquals(first.streamSession(), next.streamSession(), "session ids reach the client unchanged");
        assertEquals(Net.GREEN, ImageIO.read(new ByteArrayInputStream(next.png())).getRGB(5, 5));
        player.level().removeBlock(pos, false);
    }
}
