/*
 * Plays client-side audio for projectors, keeping one Playback per projector, keyed by dimension
 * and block position and created on the first update for that position. Each update compares the
 * incoming projection frame with the playback's current state, then starts, keeps or stops a motor
 * loop and a clip channel taken from Minecraft's streaming channel pool. Clip files are decoded on
 * the IO pool, and handles are created asynchronously; every callback hops back to the client
 * thread and checks a generation token so that outdated results are dropped. Each client tick
 * discards playbacks whose projector is gone and stops those whose projector stopped or ended.
 * Each render frame pauses every playback while the game is paused.
 */
package com.melmetec.filmcraft.client;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import com.mojang.logging.LogUtils;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.blockentity.ProjectorBlockEntity;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.slf4j.Logger;

final class ProjectorAudioManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Entries are removed only by onClientTick, once isValid fails, so a projector that stops
     * being updated keeps its entry until its block entity disappears or the player changes
     * dimension.
     */
    private static final Map<ProjectorKey, Playback> PLAYBACKS = new HashMap<>();
    /**
     * Filled by the first successful reflective lookup and reused afterwards; a failed lookup
     * leaves it null, so the lookup is retried on later calls.
     */
    private static ChannelAccess cachedChannelAccess;
    /**
     * Makes the lookup failure log only once, even though the lookup itself keeps being retried.
     */
    private static boolean warnedAboutSoundAccess;

    private ProjectorAudioManager() {
    }

    /**
     * Does nothing while the projector has no level.
     */
    static void update(final ProjectorBlockEntity projector, final ProjectorMovieTexture.ProjectionFrame frame) {
        final Level level = projector.getLevel();
        if (level == null) {
            return;
        }

        // The position is copied with immutable() because it becomes part of a long-lived map key.
        final ProjectorKey key = new ProjectorKey(level.dimension(), projector.getBlockPos().immutable());
        final Playback playback = PLAYBACKS.computeIfAbsent(key, ignored -> new Playback(key));
        playback.update(projector, frame);
    }

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        final Minecraft minecraft = Minecraft.getInstance();
        // The movie textures tick before the playbacks are checked, and the stream tick runs after
        // them.
        ProjectorMovieTexture.clientTick();

        final Iterator<Playback> iterator = PLAYBACKS.values().iterator();
        while (iterator.hasNext()) {
            final Playback playback = iterator.next();
            // A playback is dropped when no world is loaded, the world is another dimension, or
            // the block is no longer a projector; close stops its sounds, and iterator.remove
            // avoids a ConcurrentModificationException.
            if (!playback.isValid(minecraft)) {
                playback.close();
                iterator.remove();
                continue;
            }

            playback.syncProjectorPause(minecraft);
        }

        InterplanarProjectorStream.onClientTick(event);
    }

    @SubscribeEvent
    public static void onRenderFrame(final RenderFrameEvent.Pre event) {
        final Minecraft minecraft = Minecraft.getInstance();
        // This only pauses; on a later update, a paused playback fails the continue checks and is
        // started again from the current frame.
        if (minecraft.isPaused()) {
            PLAYBACKS.values().forEach(Playback::pauseForGame);
        }
        InterplanarProjectorStream.onRenderFrame(event);
    }

    /**
     * Decoding runs on the IO pool; any exception is logged and turned into a null result, which
     * start treats as nothing to play.
     */
    private static CompletableFuture<RecordedOggFlacDecoder.DecodedAudio> audio(final Path file) {
        final Path path = file.toAbsolutePath().normalize();
        return CompletableFuture.supplyAsync(() -> {
            try {
                return RecordedOggFlacDecoder.decode(path);
            } catch (final Exception exception) {
                LOGGER.warn("Could not decode projector audio clip {}", path, exception);
                return null;
            }
        }, Util.ioPool());
    }

    // The sound engine's channel pool is private, so it is read reflectively and cached.
    static ChannelAccess channelAccess(final Minecraft minecraft) {
        if (cachedChannelAccess != null) {
            return cachedChannelAccess;
        }

        try {
            // A missing field or a denied access lands in the catch below and gives null, and
            // callers then skip playback.
            final Field engineField = SoundManager.class.getDeclaredField("soundEngine");
            engineField.setAccessible(true);
            final SoundEngine engine = (SoundEngine) engineField.get(minecraft.getSoundManager());

            final Field channelsField = SoundEngine.class.getDeclaredField("channelAccess");
            channelsField.setAccessible(true);
            cachedChannelAccess = (ChannelAccess) channelsField.get(engine);
            return cachedChannelAccess;
        } catch (final ReflectiveOperationException | RuntimeException exception) {
            if (!warnedAboutSoundAccess) {
                warnedAboutSoundAccess = true;
                LOGGER.error("Could not access Minecraft's projector audio channels", exception);
            }
            return null;
        }
    }

    /**
     * Record equality makes two projectors at the same coordinates in different dimensions
     * separate entries.
     */
    private record ProjectorKey(ResourceKey<Level> dimension, BlockPos pos) {
    }

    /**
     * Holds the per-projector sound state; all fields except the volatile ones are read and
     * written on the client thread.
     */
    private static final class Playback {
        private final ProjectorKey key;
        private ProjectorMotorSoundInstance motor;

        private Path audioFile;
        private RecordedOggFlacDecoder.DecodedAudio streamedAudio;
        private volatile ChannelAccess.ChannelHandle channel;
        /**
         * Raised by every start and by every stopAudio that had something active; async callbacks
         * compare their captured token against it to drop stale decodes and handles.
         */
        private volatile int generation;
        /**
         * Kept so that a handle arriving later can seek to the frame current at that time, not the
         * frame current when it was requested.
         */
        private volatile int frameInClip;

        /**
         * -1 means no session; a change of session stops the audio so the clip is started fresh.
         */
        private long sessionId = -1L;
        private int volumeSignal = -1;
        /**
         * -1 lies outside the 0 to 1 range, so the next setVolume always applies, e.g. a new
         * volume of 0 differs by 1.
         */
        private float lastEffectiveVolume = -1.0F;
        private boolean stereoPlayback;
        private boolean paused;
        /**
         * Read when a handle arrives, so a channel that turns up after playback stopped starts
         * paused.
         */
        private volatile boolean playbackRequested;
        private Vec3 worldPosition;

        private Playback(final ProjectorKey key) {
            this.key = key;
            this.worldPosition = Vec3.atCenterOf(key.pos());
        }

        /**
         * The order matters: position first, then an empty film, then the game pause, then the
         * session change, then the motor, and only then the audio source.
         */
        private void update(final ProjectorBlockEntity projector, final ProjectorMovieTexture.ProjectionFrame frame) {
            final Minecraft minecraft = Minecraft.getInstance();
            updateWorldPosition(projector);
            if (projector.getFilm().isEmpty()) {
                playbackRequested = false;
                sessionId = -1L;
                if (motor != null) {
                    motor.finish();
                }
                motor = null;
                stopAudio();
                return;
            }

            if (minecraft.isPaused()) {
                pauseForGame();
                return;
            }

            // A null frame keeps the current session.
            if (frame != null && frame.sessionId() != sessionId) {
                sessionId = frame.sessionId();
                stopAudio();
            }

            // Captured before it is overwritten; existing audio is continued only if the previous
            // update was also playing.
            final boolean wasPlaying = playbackRequested;
            final boolean playing = frame != null && frame.advancing() && !frame.ended();
            playbackRequested = playing;
            if (playing) {
                if (motor == null) {
                    motor = new ProjectorMotorSoundInstance(key.pos());
                    minecraft.getSoundManager().play(motor);
                }
                motor.updatePosition(worldPosition);
            } else if (motor != null) {
                motor.finish();
                motor = null;
            }

            frameInClip = frame == null ? 0 : frame.frameInClip();
            final Path requested = frame == null ? null : frame.audioFile();
            final RecordedOggFlacDecoder.DecodedAudio requestedStream = frame == null ? null : frame.streamedAudio();
            // Reads as not playing, or no file and no stream at all.
            if (!playing || requested == null && requestedStream == null) {
                stopAudio();
                return;
            }
            // A streamed source takes precedence over a clip file.
            if (requestedStream != null) {
                // Identity comparison: only the very same decoded object is continued, and any
                // other object restarts playback.
                if (requestedStream == streamedAudio && wasPlaying && !paused) {
                    setVolume(projector.getVolumeSignal());

                    final ChannelAccess.ChannelHandle current = channel;
                    // Once the clip finishes, the handle is cleared but streamedAudio stays set,
                    // so the finished clip is not restarted.
                    if (current != null && current.isStopped()) {
                        channel = null;
                    }
                    return;
                }

                // Only this film item is played in stereo; every other film uses mono positional
                // sound.
                final boolean stereo = projector.getFilm().is(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get());
                start(requestedStream, projector.getVolumeSignal(), stereo);
                return;
            }
            if (requested.equals(audioFile) && wasPlaying && !paused) {
                setVolume(projector.getVolumeSignal());

                final ChannelAccess.ChannelHandle current = channel;
                if (current != null && current.isStopped()) {
                    channel = null;
                }

                if (paused && channel != null) {
                    paused = false;
                    channel.execute(Channel::unpause);
                }
                return;
            }

            // A different file, a resume after a pause, or a first play all restart from the
            // current frame.
            final boolean stereo = projector.getFilm().is(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get());
            start(requested, projector.getVolumeSignal(), stereo);
        }

        /**
         * Has two asynchronous hops: the decode on the IO pool, then handle creation. Each hop
         * returns to the client thread and checks both the token and the file before it acts.
         */
        private void start(final Path file, final int signal, final boolean stereo) {
            stopAudio();
            audioFile = file;
            streamedAudio = null;
            volumeSignal = signal;
            stereoPlayback = stereo;
            final int token = ++generation;

            ProjectorAudioManager.audio(file).thenAccept(decoded -> Minecraft.getInstance().execute(() -> {
                // A null decode means the decode failed; a changed token or file means a newer
                // start or a stop happened meanwhile.
                if (decoded == null || token != generation || !file.equals(audioFile)) {
                    return;
                }

                final ChannelAccess access = channelAccess(Minecraft.getInstance());
                if (access == null) {
                    return;
                }

                // Stereo also needs at least two decoded channels; otherwise it falls back to
                // mono.
                final boolean useStereo = stereo && decoded.channels() >= 2;
                access.createHandle(Library.Pool.STREAMING).thenAccept(handle -> Minecraft.getInstance().execute(() -> {
                    if (handle == null) {
                        return;
                    }

                    if (token != generation || !file.equals(audioFile)) {
                        // A handle that arrives too late is stopped so it does not play unowned.
                        stopHandle(handle);
                        return;
                    }

                    channel = handle;
                    // Playback may have stopped, or the game may have paused, while decoding and
                    // allocation were pending.
                    final boolean shouldPause = !playbackRequested || Minecraft.getInstance().isPaused();
                    paused = shouldPause;
                    stereoPlayback = useStereo;
                    // Treats clips as 16 frames per second: frame 32 at 48000 Hz skips 32*48000/16
                    // = 96000 samples, two seconds in.
                    final int skipSamples = Math.max(0, frameInClip) * decoded.sampleRate() / 16;
                    final ByteArrayAudioStream stream = new ByteArrayAudioStream(
                            decoded,
                            skipSamples,
                            useStereo ? ByteArrayAudioStream.Speaker.STEREO : ByteArrayAudioStream.Speaker.MONO
                    );
                    // The channel work is queued through the handle, not run inline; the source is
                    // configured and started first, then paused if needed.
                    handle.execute(source -> {
                        configureAndPlay(source, stream, signal, useStereo);
                        if (shouldPause) {
                            source.pause();
                        }
                    });
                }));
            }));
        }


        /**
         * Skips decoding, since the audio is already in memory, so only handle creation is
         * asynchronous; staleness is checked by token and by object identity.
         */
        private void start(final RecordedOggFlacDecoder.DecodedAudio decoded, final int signal, final boolean stereo) {
            stopAudio();
            streamedAudio = decoded;
            volumeSignal = signal;
            stereoPlayback = stereo;
            final int token = ++generation;

            final ChannelAccess access = channelAccess(Minecraft.getInstance());
            if (access == null) {
                return;
            }

            final boolean useStereo = stereo && decoded.channels() >= 2;
            access.createHandle(Library.Pool.STREAMING).thenAccept(handle -> Minecraft.getInstance().execute(() -> {
                if (handle == null) {
                    return;
                }

                if (token != generation || streamedAudio != decoded) {
                    stopHandle(handle);
                    return;
                }

                channel = handle;
                final boolean shouldPause = !playbackRequested || Minecraft.getInstance().isPaused();
                paused = shouldPause;
                stereoPlayback = useStereo;
                final int skipSamples = Math.max(0, frameInClip) * decoded.sampleRate() / 16;
                final ByteArrayAudioStream stream = new ByteArrayAudioStream(
                        decoded,
                        skipSamples,
                        useStereo ? ByteArrayAudioStream.Speaker.STEREO : ByteArrayAudioStream.Speaker.MONO
                );
                handle.execute(source -> {
                    configureAndPlay(source, stream, signal, useStereo);
                    if (shouldPause) {
                        source.pause();
                    }
                });
            }));
        }


        /**
         * Stereo sources sit at the listener with no attenuation and are faded by effectiveVolume
         * instead; mono sources sit at the projector and fade linearly over 48 blocks.
         */
        private void configureAndPlay(final Channel source, final ByteArrayAudioStream stream, final int signal, final boolean stereo) {
            if (stereo) {
                source.setSelfPosition(Vec3.ZERO);
                source.setRelative(true);
                source.disableAttenuation();
            } else {
                source.setSelfPosition(worldPosition);
                source.setRelative(false);
                source.linearAttenuation(48.0F);
            }
            source.setPitch(1.0F);
            source.setLooping(false);
            final float volume = effectiveVolume(signal);
            lastEffectiveVolume = volume;
            source.setVolume(volume);
            source.attachBufferStream(stream);
            source.play();
        }


        /**
         * Changes below 0.005 are skipped, so a steady signal does not queue work on the channel
         * every tick; for example 0.500 to 0.503 is ignored.
         */
        private void setVolume(final int signal) {
            volumeSignal = signal;
            final float volume = effectiveVolume(signal);
            if (Math.abs(volume - lastEffectiveVolume) < 0.005F) {
                return;
            }

            lastEffectiveVolume = volume;
            final ChannelAccess.ChannelHandle current = channel;
            if (current != null && !current.isStopped()) {
                current.execute(source -> source.setVolume(volume));
            }
        }

        /**
         * The signal is clamped to 0..15, so 20 counts as 15. Signal 10 with the blocks slider at
         * 0.8 gives 10/15*0.8 ≈ 0.533; in stereo at 24 blocks this is halved to ≈ 0.267, and at 48
         * blocks or beyond it is 0.
         */
        private float effectiveVolume(int signal) {
            final float redstone = Math.max(0, Math.min(15, signal)) / 15.0F;
            final float blocks = Minecraft.getInstance().options.getSoundSourceVolume(SoundSource.BLOCKS);
            float volume = redstone * blocks;

            // Stereo playback has no positional attenuation, so fade it by distance manually.
            final Minecraft minecraft = Minecraft.getInstance();
            if (stereoPlayback && minecraft.player != null) {
                final double distance = minecraft.player.position().distanceTo(worldPosition);
                volume *= (float) Math.max(0.0, 1.0 - distance / 48.0);
            }

            return volume;
        }

        /**
         * Idempotent; it sets the flag even when there is no live channel, so a handle arriving
         * later starts paused.
         */
        private void pause() {
            if (paused) {
                return;
            }

            paused = true;
            final ChannelAccess.ChannelHandle current = channel;

            if (current != null && !current.isStopped()) {
                current.execute(Channel::pause);
            }
        }

        private void pauseForGame() {
            pause();
        }

        /**
         * With nothing active, only the flags are reset and the generation is not raised;
         * otherwise raising it cancels any pending start callbacks.
         */
        private void stopAudio() {
            if (audioFile == null && streamedAudio == null && channel == null) {
                paused = false;
                lastEffectiveVolume = -1.0F;
                return;
            }

            generation++;
            audioFile = null;
            streamedAudio = null;
            paused = false;
            lastEffectiveVolume = -1.0F;
            final ChannelAccess.ChannelHandle current = channel;
            channel = null;
            stopHandle(current);
        }

        /**
         * Handles that are null or already stopped are ignored.
         */
        private static void stopHandle(final ChannelAccess.ChannelHandle handle) {
            if (handle != null && !handle.isStopped()) {
                handle.execute(Channel::stop);
            }
        }

        private boolean isValid(final Minecraft minecraft) {
            return minecraft.level != null
                    && minecraft.level.dimension().equals(key.dimension())
                    && minecraft.level.getBlockEntity(key.pos()) instanceof ProjectorBlockEntity;
        }

        /**
         * Runs every tick, independent of update calls; it stops the sounds once the film is
         * removed, playback stops or the server stream has ended, but it leaves the entry in the
         * map.
         */
        private void syncProjectorPause(final Minecraft minecraft) {
            if (minecraft.level == null || !(minecraft.level.getBlockEntity(key.pos()) instanceof ProjectorBlockEntity projector)) {
                return;
            }
            updateWorldPosition(projector);
            if (projector.getFilm().isEmpty()) {
                playbackRequested = false;
                if (motor != null) {
                    motor.finish();
                }
                motor = null;
                stopAudio();
            } else if (!projector.isPlaying() || ServerProjectorStream.ended(projector)) {
                playbackRequested = false;
                if (motor != null) {
                    motor.finish();
                }
                motor = null;
                stopAudio();
            }
        }

        private void updateWorldPosition(final ProjectorBlockEntity projector) {
            // Falls back to the plain block centre when no transformed centre is returned.
            final Vec3 transformed = SableCameraCompatibility.blockCenter(projector, 1.0F);
            worldPosition = transformed == null ? Vec3.atCenterOf(projector.getBlockPos()) : transformed;
            if (motor != null) {
                motor.updatePosition(worldPosition);
            }
            final ChannelAccess.ChannelHandle current = channel;
            // Only mono channels are moved; stereo sources stay at the listener.
            if (!stereoPlayback && current != null && !current.isStopped()) {
                final Vec3 position = worldPosition;
                current.execute(source -> source.setSelfPosition(position));
            }
        }

        /**
         * Stops the motor and the audio before the entry is removed from the map.
         */
        private void close() {
            if (motor != null) {
                motor.finish();
            }
            motor = null;
            stopAudio();
        }
    }
}
