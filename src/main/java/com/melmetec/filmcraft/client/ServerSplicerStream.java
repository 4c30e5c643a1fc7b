/*
 * Runs the client side of a splicer session whose clips, frames and audio are streamed from the
 * server. open registers a session under a random UUID and asks the server to open it, and each
 * incoming clip, frame or audio payload is matched to that session by its id. PNG and audio
 * decoding runs on one background thread. Decoded clips and frames go back to the Minecraft client
 * thread, where the session is looked up again so results for a closed session are dropped. Audio
 * arrives as ordered chunks that are gathered per session, reel and source until the announced
 * size is reached and then decoded.
 */
package com.melmetec.filmcraft.client;

import com.mojang.logging.LogUtils;
import com.melmetec.filmcraft.network.ServerSplicerAudioPayload;
import com.melmetec.filmcraft.network.ServerSplicerAudioRequestPayload;
import com.melmetec.filmcraft.network.ServerSplicerClipPayload;
import com.melmetec.filmcraft.network.ServerSplicerClosePayload;
import com.melmetec.filmcraft.network.ServerSplicerFramePayload;
import com.melmetec.filmcraft.network.ServerSplicerFrameRequestPayload;
import com.melmetec.filmcraft.network.ServerSplicerOpenPayload;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

public final class ServerSplicerStream {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Cap on a streamed audio file's announced total size, 64 MiB (64 × 1024 × 1024); handleAudio
     * ignores larger or non-positive announcements.
     */
    private static final long MAX_AUDIO_BYTES = 67108864L;
    /**
     * A session stays here until close removes it; callbacks compare against this map before
     * touching the movie.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Links the paths issued by audioPath back to their session, reel and source, so decodeAudio
     * can recognise them.
     */
    private static final Map<Path, AudioKey> AUDIO_PATHS = new HashMap<>();
    /**
     * One thread keeps decode work in arrival order and off the client thread; as a daemon it does
     * not keep the JVM running.
     */
    private static final ExecutorService DECODER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Frame by Frame Splicer stream decoder");
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });

    private ServerSplicerStream() {
    }

    /**
     * Closes any earlier session for the same movie first, so a movie has at most one session
     * here. The returned id is what requestFrame, audioPath and close take, and the generation is
     * handed back unchanged with every index and frame delivered to the movie.
     */
    static UUID open(SplicerMoviePlayer movie,
                     int containerId,
                     ResourceLocation splicerDimension,
                     BlockPos splicerPos,
                     List<UUID> reelIds,
                     long generation) {
        closeFor(movie);
        UUID id = UUID.randomUUID();
        Session session = new Session(id, movie, generation);
        // Registered before the open request goes out, so replies to it find the session.
        SESSIONS.put(id, session);
        PacketDistributor.sendToServer(new ServerSplicerOpenPayload(
                containerId, splicerDimension, splicerPos, id, reelIds));
        return id;
    }

    /**
     * Clip entries accumulate by ordinal, and the sorted list is handed to the movie when a
     * payload marked last arrives.
     */
    public static void handleClip(ServerSplicerClipPayload payload) {
        Session session = SESSIONS.get(payload.session());
        if (session == null) {
            return;
        }
        byte[] thumbnailData = payload.thumbnailPng().clone();
        DECODER.execute(() -> {
            BufferedImage decodedThumbnail = null;
            // An empty array means no thumbnail, and a decode failure also leaves it null; in both
            // cases the clip is still recorded.
            if (thumbnailData.length > 0) {
                try {
                    decodedThumbnail = ImageIO.read(new ByteArrayInputStream(thumbnailData));
                } catch (IOException exception) {
                    LOGGER.warn("Could not decode a streamed Splicer thumbnail", exception);
                }
            }
            BufferedImage thumbnail = decodedThumbnail;
            Minecraft.getInstance().execute(() -> {
                Session active = SESSIONS.get(payload.session());
                // If the session was closed while decoding, the lookup yields null and the result
                // is dropped.
                if (active != session) {
                    return;
                }
                // A negative ordinal or zero frames adds no entry, but its last flag still
                // completes the index; a lone payload with ordinal -1 and last set delivers an
                // empty list. A repeated ordinal replaces the earlier entry.
                if (payload.ordinal() >= 0 && payload.frameCount() > 0) {
                    session.clips.put(payload.ordinal(), new RemoteClipInfo(
                            payload.ordinal(), payload.reelId(), payload.sourceNumber(), payload.frameCount(),
                            payload.frameNanos(), payload.hasAudio(), payload.color(), thumbnail));
                }
                if (payload.last()) {
                    // HashMap order is arbitrary, so clips are sorted by ordinal before delivery.
                    List<RemoteClipInfo> clips = session.clips.values().stream()
                            .sorted(Comparator.comparingInt(RemoteClipInfo::ordinal))
                            .toList();
                    session.movie.acceptServerIndex(session.generation, session.id, clips, payload.editJson());
                }
            });
        });
    }

    /**
     * Does nothing for an unknown session or a null primary source; the answer comes back through
     * handleFrame with the same requestId and globalFrame.
     */
    static void requestFrame(UUID session,
                             long requestId,
                             int globalFrame,
                             RemoteSource source,
                             int sourceFrame,
                             RemoteSource secondarySource,
                             int secondarySourceFrame,
                             float blend,
                             int fadeColor,
                             float fadeAmount) {
        if (!SESSIONS.containsKey(session) || source == null) {
            return;
        }
        // Without a secondary source, the flag is false and its reel, number and frame are filled
        // with NONE and zeros.
        PacketDistributor.sendToServer(new ServerSplicerFrameRequestPayload(
                session, requestId, globalFrame,
                source.reelId(), source.sourceNumber(), sourceFrame,
                secondarySource != null,
                secondarySource == null ? ServerSplicerFrameRequestPayload.NONE : secondarySource.reelId(),
                secondarySource == null ? 0 : secondarySource.sourceNumber(),
                secondarySource == null ? 0 : secondarySourceFrame,
                blend, fadeColor, fadeAmount));
    }

    public static void handleFrame(ServerSplicerFramePayload payload) {
        Session session = SESSIONS.get(payload.session());
        if (session == null) {
            return;
        }
        byte[] png = payload.png().clone();
        DECODER.execute(() -> {
            try {
                // ImageIO returns null for data it cannot read; that frame is dropped without a
                // log, while an IOException is logged.
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
                if (image == null) {
                    return;
                }
                Minecraft.getInstance().execute(() -> {
                    Session active = SESSIONS.get(payload.session());
                    if (active == session) {
                        session.movie.acceptServerFrame(session.generation, payload.requestId(),
                                payload.globalFrame(), image);
                    }
                });
            } catch (IOException exception) {
                LOGGER.warn("Could not decode a streamed Splicer frame", exception);
            }
        });
    }

    /**
     * Builds a relative path such as .fbf-server-splicer/<session>/<reel>/3.ogg for source 3 and
     * records it for decodeAudio; no file is created here.
     */
    static Path audioPath(UUID session, UUID reelId, int sourceNumber) {
        Path path = Path.of(".fbf-server-splicer", session.toString(),
                reelId.toString(), sourceNumber + ".ogg");
        AUDIO_PATHS.put(path, new AudioKey(session, reelId, sourceNumber));
        return path;
    }

    /**
     * Returns null for a path audioPath did not issue, and an already completed null future if the
     * session has closed. Otherwise all calls for one key share one future, so only the first
     * sends an audio request.
     */
    static CompletableFuture<RecordedOggFlacDecoder.DecodedAudio> decodeAudio(Path path) {
        AudioKey key = AUDIO_PATHS.get(path);
        if (key == null) {
            return null;
        }
        Session session = SESSIONS.get(key.session);
        if (session == null) {
            return CompletableFuture.completedFuture(null);
        }
        AudioAssembly existing = session.audio.get(key);
        if (existing != null) {
            return existing.future;
        }
        AudioAssembly assembly = new AudioAssembly();
        session.audio.put(key, assembly);
        PacketDistributor.sendToServer(new ServerSplicerAudioRequestPayload(
                key.session, key.reelId, key.sourceNumber));
        return assembly.future;
    }

    public static void handleAudio(ServerSplicerAudioPayload payload) {
        Session session = SESSIONS.get(payload.session());
        if (session == null || payload.totalSize() <= 0 || payload.totalSize() > MAX_AUDIO_BYTES) {
            return;
        }
        AudioKey key = new AudioKey(payload.session(), payload.reelId(), payload.sourceNumber());
        // A chunk with no earlier decodeAudio call gets a fresh assembly.
        AudioAssembly assembly = session.audio.computeIfAbsent(key, ignored -> new AudioAssembly());
        // The first chunk fixes the expected size, which stays zero until then.
        if (assembly.totalSize == 0) {
            assembly.totalSize = payload.totalSize();
        }
        // Chunks must arrive in order from index 0 with an unchanged total size. A mismatch
        // discards the assembly and completes its future with null, so a later decodeAudio sends a
        // new request.
        if (assembly.totalSize != payload.totalSize() || assembly.nextChunk != payload.chunkIndex()) {
            session.audio.remove(key);
            assembly.future.complete(null);
            return;
        }
        assembly.output.writeBytes(payload.data());
        assembly.nextChunk++;
        if (!payload.last()) {
            return;
        }
        // The final byte count must match exactly: a 1000-byte file sent as 600 + 400 passes, but
        // 600 + 300 fails.
        if (assembly.output.size() != assembly.totalSize) {
            session.audio.remove(key);
            assembly.future.complete(null);
            return;
        }
        byte[] audioData = assembly.output.toByteArray();
        // The future completes on the decoder thread, with null if decoding fails. The assembly
        // stays in the map, so decodeAudio keeps returning the finished future.
        DECODER.execute(() -> {
            try {
                assembly.future.complete(RecordedOggFlacDecoder.decode(audioData));
            } catch (IOException exception) {
                assembly.future.complete(null);
                LOGGER.warn("Could not decode streamed Splicer audio", exception);
            }
        });
    }

    static void close(UUID session) {
        if (session == null) {
            return;
        }
        // Unknown or already closed ids return here, so a second close sends no payload.
        Session active = SESSIONS.remove(session);
        if (active == null) {
            return;
        }
        AUDIO_PATHS.entrySet().removeIf(entry -> entry.getValue().session.equals(session));
        // Pending audio waiters receive null; completing an already finished future has no effect.
        active.audio.values().forEach(audio -> audio.future.complete(null));
        PacketDistributor.sendToServer(new ServerSplicerClosePayload(session));
    }

    private static void closeFor(SplicerMoviePlayer movie) {
        // Ids are collected first because close removes entries from SESSIONS, which must not
        // change while forEach walks it.
        List<UUID> stale = new ArrayList<>();
        SESSIONS.forEach((id, session) -> {
            if (session.movie == movie) {
                stale.add(id);
            }
        });
        stale.forEach(ServerSplicerStream::close);
    }

    record RemoteSource(UUID reelId, int sourceNumber) {
    }

    record RemoteClipInfo(int ordinal,
                          UUID reelId,
                          int sourceNumber,
                          int frameCount,
                          long frameNanos,
                          boolean hasAudio,
                          boolean color,
                          BufferedImage thumbnail) {
    }

    private static final class Session {
        private final UUID id;
        private final SplicerMoviePlayer movie;
        private final long generation;
        private final Map<Integer, RemoteClipInfo> clips = new HashMap<>();
        private final Map<AudioKey, AudioAssembly> audio = new HashMap<>();

        private Session(UUID id, SplicerMoviePlayer movie, long generation) {
            this.id = id;
            this.movie = movie;
            this.generation = generation;
        }
    }

    private record AudioKey(UUID session, UUID reelId, int sourceNumber) {
    }

    /**
     * nextChunk is the index the next chunk must carry, and totalSize is zero until the first
     * chunk arrives.
     */
    private static final class AudioAssembly {
        private final ByteArrayOutputStream output = new ByteArrayOutputStream();
        private final CompletableFuture<RecordedOggFlacDecoder.DecodedAudio> future = new CompletableFuture<>();
        private long totalSize;
        private int nextChunk;
    }
}
