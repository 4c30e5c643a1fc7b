/*
 * Tests the client's side of reel transfers between LAN players, playing the second player's
 * client by hand. What that client would send goes in through NetworkRegistry.receiveFromClient.
 * What the server sends it is read back from NetworkRegistry.sentToClient and filtered by
 * instruction action. openToLan gives the host a fresh player, publishes the integrated server and
 * adds the peer. Each test walks one exchange: the host uploading its reel, the host downloading a
 * reel it lacks after answering y, and a projector stream that stalls and resumes.
 */
package com.melmetec.filmcraft.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.network.ReelDownloadChunkPayload;
import com.melmetec.filmcraft.network.ReelTransferControlPayload;
import com.melmetec.filmcraft.network.ReelTransferInstructionPayload;
import com.melmetec.filmcraft.network.ReelUploadChunkPayload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The client opened its world to LAN; a second player (whose client the test plays by payloads) trades reels with it. */
class ClientReelTransferTest {
    /**
     * Size of one transfer chunk in bytes; it slices uploads and gives the offset a resumed
     * transfer is checked against.
     */
    private static final int CHUNK = 24576;
    /**
     * A new random reel id for each test, so reel folders written by earlier tests do not match
     * it.
     */
    private final UUID reel = UUID.randomUUID();
    private Minecraft minecraft;
    private ServerPlayer me;
    private ServerPlayer peer;

    @BeforeEach
    void openToLan() {
        minecraft = TestGame.minecraft();
        me = TestGame.freshPlayer();
        minecraft.getSingleplayerServer().publishServer(GameType.SURVIVAL, false, 25565);
        peer = TestGame.addPlayer("Peer");
    }

    @AfterEach
    void close() throws ReflectiveOperationException {
        // Skips cleanup when openToLan failed before adding the peer. Otherwise the peer is
        // removed, the host gets a fresh player, and the server's private publishedPort field is
        // set back to -1 through reflection.
        if (peer == null) return;
        TestGame.server().getPlayerList().remove(peer);
        TestGame.freshPlayer();
        var port = minecraft.getSingleplayerServer().getClass().getDeclaredField("publishedPort");
        port.setAccessible(true);
        port.setInt(minecraft.getSingleplayerServer(), -1);
    }

    private void send(CustomPacketPayload payload) {
        // Delivers the payload on the server as if the peer's client had sent it.
        NetworkRegistry.receiveFromClient(peer, payload);
    }

    private List<ReelTransferInstructionPayload> toPeer(int action) {
        // Every instruction sent to the peer so far with the given action, in sending order.
        return NetworkRegistry.sentToClient(peer.getUUID()).stream().filter(p -> p instanceof ReelTransferInstructionPayload i
                && i.action() == action).map(ReelTransferInstructionPayload.class::cast).toList();
    }

    private ReelTransferInstructionPayload awaitToPeer(int action, int count, int seconds) throws InterruptedException {
        // Waits until at least count such instructions exist and returns the count-th one, so
        // count 2 picks the one sent after a retry.
        Reels.until(seconds, () -> toPeer(action).size() >= count);
        return toPeer(action).get(count - 1);
    }

    private void upload(UUID transfer, byte[] zip, int fromChunk, int toChunk) {
        for (int index = fromChunk; index < toChunk; index++) {
            // Chunk index covers bytes index * CHUNK up to the next boundary or the end, and the
            // chunk reaching the end is flagged last. A 50000-byte zip gives (50000 + 24575) /
            // 24576 = 3 chunks: 0-24576, 24576-49152 and 49152-50000, with the third flagged last.
            int end = Math.min(zip.length, (index + 1) * CHUNK);
            send(new ReelUploadChunkPayload(transfer, index, end == zip.length, zip.length,
                    Arrays.copyOfRange(zip, index * CHUNK, end)));
        }
    }

    /** The peer's own reel folder (revision 2) and the archive its client would send. */
    private static byte[] peerArchive(Path folder, byte[] gif) throws Exception {
        // Revision 2 matches the revision the tests announce and offer for the peer's reel.
        Files.writeString(folder.resolve(".content-revision"), "2");
        // The archive is written next to the folder, named after it with .zip, then read whole.
        Path zip = folder.resolveSibling(folder.getFileName() + ".zip");
        RecordingStorage.writeTransferArchive(folder, zip);
        return Files.readAllBytes(zip);
    }

    @Test
    void aRecordedReelIsAnnouncedOfferedAndUploadedInChunksFromAZipOfItsFolder() throws Exception {
        Path folder = RecordingStorage.reelFolder(minecraft, reel, Reels.film(reel));
        byte[] gif = Reels.clip(folder.resolve("recorded clips/1.gif"), 3);
        // Adding the film to the host's inventory leads its client to announce the reel; the wait
        // makes sure it has before the peer queries.
        me.getInventory().add(Reels.film(reel));
        Reels.until(10, () -> ClientReelTransfer.isAnnounced(reel));
        send(ReelTransferControlPayload.query(reel, 0, (byte) 0));
        // The server's reply to the query carries the offered size, which must equal
        // RecordingStorage.transferSize of the folder, and the transfer id the peer accepts with.
        ReelTransferInstructionPayload asked = awaitToPeer(4, 1, 10);
        assertEquals(RecordingStorage.transferSize(folder), asked.size());
        // The peer accepts by running the transfer command with that id as itself.
        TestGame.server().getCommands().performPrefixedCommand(peer.createCommandSourceStack(),
                "/framebyframe_reel_transfer accept " + asked.transferId());
        send(ReelTransferControlPayload.downloadReady(reel, asked.transferId(), (byte) 0, 0));
        Reels.until(10, () -> NetworkRegistry.sentToClient(peer.getUUID()).stream()
                .anyMatch(p -> p instanceof ReelDownloadChunkPayload chunk && chunk.last()));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Joining the chunks' data in sending order rebuilds the zip. Its first entry is .reel-id
        // holding the reel id, and its second is the recorded clip.
        NetworkRegistry.sentToClient(peer.getUUID()).forEach(p -> {
            if (p instanceof ReelDownloadChunkPayload chunk) zip.writeBytes(chunk.data());
        });
        ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
        assertEquals(".reel-id", entries.getNextEntry().getName());
        assertEquals(reel.toString(), new String(entries.readAllBytes()));
        assertEquals("recorded clips/1.gif", entries.getNextEntry().getName());
        assertArrayEquals(gif, entries.readAllBytes());
    }

    @Test
    void aMissingReelIsAskedOfThePeerAcceptedWithYAndInstalledInANewFolder() throws Exception {
        Path source = Files.createTempDirectory("peer-reel");
        byte[] gif = Reels.clip(source.resolve("recorded clips/1.gif"), 2);
        byte[] zip = peerArchive(source, gif);
        // The peer's client offers its uncompressed size (RecordingStorage.transferSize), not the zip's.
        long offered = RecordingStorage.transferSize(source);
        // The two sizes must differ, or the test could not show which one the client is offered.
        assertNotEquals(zip.length, offered);
        // The peer first announces it holds the reel at revision 2, named Gift. The host then gets
        // the film and sends a request, seen as the first instruction of action 0.
        send(ReelTransferControlPayload.available(reel, 2, "Gift"));
        me.getInventory().add(Reels.film(reel));
        awaitToPeer(0, 1, 10);
        send(ReelTransferControlPayload.offer(reel, me.getUUID(), offered, 2, (byte) 0, "Gift"));
        // The host's client asks in chat whether to download; the host answers y as ordinary chat.
        Reels.until(5, () -> Reels.chatSays("would you like to download"));
        minecraft.player.connection.sendChat("y");
        ReelTransferInstructionPayload start = awaitToPeer(1, 1, 10);
        // Sends every chunk, their count being the ceiling of the zip length over CHUNK.
        upload(start.transferId(), zip, 0, (zip.length + CHUNK - 1) / CHUNK);
        Reels.until(10, () -> Reels.chatSays("Reel download complete"));
        // The reel lands in a new folder named after the peer's name for it, with the same clip
        // bytes and revision 2.
        Path installed = RecordingStorage.findReelFolder(minecraft, reel).orElseThrow();
        assertEquals("Gift", installed.getFileName().toString());
        assertArrayEquals(gif, Files.readAllBytes(installed.resolve("recorded clips/1.gif")));
        assertEquals(2, RecordingStorage.contentRevision(installed));
    }

    @Test
    void aStalledProjectorStreamIsRetriedFromTheLastWholeChunkAndImported() throws Exception {
        Path source = Files.createTempDirectory("peer-stream");
        byte[] gif = Reels.clip(source.resolve("recorded clips/1.gif"), 3);
        byte[] zip = peerArchive(source, gif);
        send(ReelTransferControlPayload.available(reel, 2, "Show"));
        // As ProjectorMovieTexture does for a projector showing a reel this client lacks.
        ClientReelTransfer.requestProjectorStream(reel);
        awaitToPeer(0, 1, 10);
        // Here the offer gives the zip's own length.
        send(ReelTransferControlPayload.offer(reel, me.getUUID(), zip.length, 2, (byte) 1, "Show"));
        ReelTransferInstructionPayload first = awaitToPeer(1, 1, 10);
        // Only chunks 0 and 1 are sent, then nothing more.
        upload(first.transferId(), zip, 0, 2);
        // No chunk for 20 s: the client reports the stall, the server tells it to retry and asks the peer again.
        awaitToPeer(0, 2, 40);
        // The peer offers again; the second start instruction gives the transfer id for the rest
        // of the upload.
        send(ReelTransferControlPayload.offer(reel, me.getUUID(), zip.length, 2, (byte) 1, "Show"));
        ReelTransferInstructionPayload resumed = awaitToPeer(1, 2, 10);
        // A resumed size of one chunk means uploading restarts at index 1, although chunks 0 and 1
        // were sent.
        assertEquals(CHUNK, resumed.size(), "the retry drops the last chunk received");
        upload(resumed.transferId(), zip, 1, (zip.length + CHUNK - 1) / CHUNK);
        // A projector stream is stored in its own projector stream folder, where the clip must
        // match byte for byte.
        Reels.until(10, () -> RecordingStorage.findProjectorStreamFolder(minecraft, reel).isPresent());
        Path stream = RecordingStorage.findProjectorStreamFolder(minecraft, reel).orElseThrow();
        assertArrayEquals(gif, Files.readAllBytes(stream.resolve("recorded clips/1.gif")));
    }
}
