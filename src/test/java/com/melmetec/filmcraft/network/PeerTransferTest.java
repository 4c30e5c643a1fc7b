/*
 * Each test joins two new players to the shared LAN server, one acting as the reel's source client
 * and one as the target. The tests then step through the transfer exchange: the source announces,
 * the target queries, the server sends the source action 0, the source offers, and the target
 * receives an instruction whose action number is checked. Instructions are read as the last one a
 * player received, so every assertion depends on the exact order of sends. Both players are
 * removed after each test.
 */
package com.melmetec.filmcraft.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

/** Peer reel transfers on an integrated (LAN) server: the source and the target clients are played by the test. */
class PeerTransferTest {
    /**
     * Chunk size for uploads. The download-resume test below shows that an offset inside a chunk
     * (1000) is ignored while 24,576 is accepted.
     */
    private static final int CHUNK = 24576;
    private final UUID reel = UUID.randomUUID();
    /**
     * 30,000 bytes split into two chunks: 24,576 bytes, then 5,424 bytes.
     */
    private final byte[] zip = new byte[30_000];
    private MinecraftServer lan;
    private ServerPlayer source;
    private ServerPlayer target;

    @BeforeEach
    void join(TestInfo test) throws IOException {
        lan = Net.lan();
        // The first eight characters of the method name keep player names apart between tests and
        // short, at 8 + 3 = 11 characters. This requires every test name to be at least eight
        // characters long.
        String name = test.getTestMethod().orElseThrow().getName().substring(0, 8);
        source = Net.join(lan, name + "Src");
        target = Net.join(lan, name + "Dst");
        // A fixed seed gives the same zip bytes on every run.
        new java.util.Random(3).nextBytes(zip);
    }

    @AfterEach
    void leave() {
        lan.getPlayerList().remove(source);
        lan.getPlayerList().remove(target);
    }

    private ReelTransferInstructionPayload lastTo(ServerPlayer player) {
        return Net.last(player, ReelTransferInstructionPayload.class);
    }

    private void command(String line) {
        // Runs the command as the target player, the one asked to consent.
        lan.getCommands().performPrefixedCommand(target.createCommandSourceStack(), "/framebyframe_reel_transfer " + line);
    }

    /** The source announces, the target asks, the probed source offers its uncompressed size (as RecordingStorage.transferSize). */
    private UUID offer(byte mode) {
        Net.send(source, ReelTransferControlPayload.available(reel, 3, "Holiday"));
        Net.send(target, ReelTransferControlPayload.query(reel, 0, mode));
        // The target's query makes the server send the source action 0, naming the target.
        ReelTransferInstructionPayload probe = lastTo(source);
        assertEquals(0, probe.action());
        assertEquals(target.getUUID(), probe.otherPlayer());
        // Claims 70,000 uncompressed bytes at revision 3, matching the announcement.
        Net.send(source, ReelTransferControlPayload.offer(reel, target.getUUID(), 70_000, 3, mode, "Holiday"));
        return lastTo(target).transferId();
    }

    private void upload(UUID id, int index, int from, int to, long total) {
        // The last flag is set exactly when the slice reaches the end of zip. The total is passed
        // separately so a test can send a mismatching one.
        Net.send(source, new ReelUploadChunkPayload(id, index, to == zip.length, total, Arrays.copyOfRange(zip, from, to)));
    }

    @Test
    void peerDownloadAskedAcceptedByCommandRelaysTheZipAndCompletes() {
        UUID id = offer((byte) 0);
        // In mode 0 the target first receives action 4 together with a chat question asking for
        // consent.
        assertEquals(4, lastTo(target).action());
        assertTrue(TestGame.messages(target).getLast().startsWith("would you like to download Holiday? (YES/NO)"));
        command("accept " + id);
        // Accepting by command moves the target to action 2.
        assertEquals(2, lastTo(target).action());
        // Ready from offset 0 sends action 1 to the source.
        Net.send(target, ReelTransferControlPayload.downloadReady(reel, id, (byte) 0, 0));
        assertEquals(1, lastTo(source).action());
        // The zip is smaller than the offered uncompressed size; the relay goes by the chunks' total.
        upload(id, 0, 0, CHUNK, zip.length);
        upload(id, 1, CHUNK, zip.length, zip.length);
        List<ReelDownloadChunkPayload> chunks = Net.got(target, ReelDownloadChunkPayload.class);
        assertEquals(2, chunks.size());
        assertTrue(chunks.get(1).last());
        // Joining the two relayed chunks reproduces the uploaded zip byte for byte.
        assertArrayEquals(zip, concat(chunks));
        // Once the target reports completion of revision 3, a third player's query probes the
        // target as a source.
        Net.send(target, ReelTransferControlPayload.complete(reel, id, 3, (byte) 0));
        ServerPlayer third = Net.join(lan, "ThirdPeer");
        Net.send(third, ReelTransferControlPayload.query(reel, 0, (byte) 0));
        assertEquals(third.getUUID(), lastTo(target).otherPlayer(), "the finished target is probed as a source");
        lan.getPlayerList().remove(third);
    }

    static byte[] concat(List<ReelDownloadChunkPayload> chunks) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        chunks.forEach(chunk -> out.writeBytes(chunk.data()));
        return out.toByteArray();
    }

    @Test
    void chatYesAcceptsAndADownloadResumesOnlyFromAChunkBoundary() {
        UUID id = offer((byte) 0);
        // Surrounding spaces and a lowercase "y" still count as consent.
        target.connection.handleChat(" y ");
        assertEquals(2, lastTo(target).action());
        assertFalse(TestGame.messages(source).stream().anyMatch(message -> message.endsWith("> y")), "the answer is not broadcast");
        // 1000 is not a multiple of 24,576, so no new instruction goes out and the source's last
        // one is still the action 0 probe.
        Net.send(target, ReelTransferControlPayload.downloadReady(reel, id, (byte) 0, 1000));
        assertEquals(0, lastTo(source).action(), "a resume inside a chunk is ignored");
        // An offset of exactly one chunk is accepted, and the source is told to start from 24,576,
        // carried in size.
        Net.send(target, ReelTransferControlPayload.downloadReady(reel, id, (byte) 0, CHUNK));
        assertEquals(CHUNK, lastTo(source).size());
        // Only chunk 1 is uploaded, and it is relayed with its index and the last flag.
        upload(id, 1, CHUNK, zip.length, zip.length);
        ReelDownloadChunkPayload chunk = Net.last(target, ReelDownloadChunkPayload.class);
        assertEquals(1, chunk.index());
        assertTrue(chunk.last());
    }

    @Test
    void chatNoAndTheDeclineCommandRefuseTheOffer() {
        offer((byte) 0);
        // An uppercase "N" refuses the offer, which gives action 3.
        target.connection.handleChat("N");
        assertEquals(3, lastTo(target).action());
        UUID id = offer((byte) 0);
        command("decline " + id);
        assertEquals(3, lastTo(target).action());
        // After a decline, a later accept leaves the target at action 3.
        command("accept " + id);
        assertEquals(3, lastTo(target).action(), "a declined transfer cannot be accepted");
        id = offer((byte) 0);
        // Accepting and then declining sends the source action 6.
        command("accept " + id);
        command("decline " + id);
        assertEquals(6, lastTo(source).action(), "declining an accepted transfer stops the source's upload");
    }

    @Test
    void aChunkWithAnotherTotalAbortsAndTheTargetRetriesWithTheReprobedSource() {
        UUID id = offer((byte) 0);
        command("accept " + id);
        Net.send(target, ReelTransferControlPayload.downloadReady(reel, id, (byte) 0, 0));
        upload(id, 0, 0, CHUNK, zip.length);
        // Chunk 1 claims a total one byte larger than chunk 0 did.
        upload(id, 1, CHUNK, zip.length, zip.length + 1);
        // The target receives action 5. The source's last two instructions are a 6 and then a new
        // 0 probe.
        assertEquals(5, lastTo(target).action());
        List<ReelTransferInstructionPayload> toSource = Net.got(source, ReelTransferInstructionPayload.class);
        assertEquals(6, toSource.get(toSource.size() - 2).action());
        assertEquals(0, toSource.getLast().action());
        // The re-probed source offers again, and the target is asked once more (action 4).
        Net.send(source, ReelTransferControlPayload.offer(reel, target.getUUID(), 70_000, 3, (byte) 0, "Holiday"));
        assertEquals(4, lastTo(target).action());
        // A failure report from the target ends with action 5 again.
        Net.send(target, ReelTransferControlPayload.failed(reel, lastTo(target).transferId(), (byte) 0));
        assertEquals(5, lastTo(target).action());
    }

    @Test
    void offersFromUnannouncedSourcesOrOfOldRevisionsAreDropped() {
        // The source offers before it has announced anything, then announces revision 2 and offers
        // revision 2; neither offer reaches the target.
        Net.send(target, ReelTransferControlPayload.query(reel, 2, (byte) 0));
        Net.send(source, ReelTransferControlPayload.offer(reel, target.getUUID(), 70_000, 3, (byte) 0, "Holiday"));
        Net.send(source, ReelTransferControlPayload.available(reel, 2, "Holiday"));
        Net.send(source, ReelTransferControlPayload.offer(reel, target.getUUID(), 70_000, 2, (byte) 0, "Holiday"));
        assertTrue(Net.got(target, ReelTransferInstructionPayload.class).isEmpty());
    }

    @Test
    void projectorStreamsStartWithoutConsent() {
        // Mode 1 goes straight to action 2 and never sends a 4.
        offer((byte) 1);
        assertEquals(2, lastTo(target).action());
        assertTrue(Net.got(target, ReelTransferInstructionPayload.class).stream().noneMatch(p -> p.action() == 4));
    }

    @Test
    void logoutOfTheTargetStopsTheSourceAndOfTheSourceTellsTheTarget() {
        UUID id = offer((byte) 0);
        command("accept " + id);
        // The target's logout sends the source action 6.
        lan.getPlayerList().remove(target);
        assertEquals(6, lastTo(source).action());
        // Joins a second target under a new name; leave() removes this one later.
        target = Net.join(lan, "logoutOfDst2");
        id = offer((byte) 0);
        command("accept " + id);
        // The source's logout sends the target action 5.
        lan.getPlayerList().remove(source);
        assertEquals(5, lastTo(target).action());
    }
}
