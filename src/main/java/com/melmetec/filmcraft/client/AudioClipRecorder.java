/*
 * Records the audio of one numbered clip into an .ogg file in the reel's audio folder. An OpenAL
 * loopback capture may supply the whole mix; otherwise the recorder registers as a sound event
 * listener, logs every played sound with its volume, pitch, position and listener pose, and later
 * re-synthesizes those sounds itself. Camera-relative clips do both: they start the capture
 * through beginVoiceOnlyCapture and also log events, which are mixed over the captured audio. tick
 * retires sounds that have stopped, stopListening ends capture, and finishAsync decodes, mixes and
 * encodes on a shared background thread, replacing a .pending reservation file with the finished
 * output. Mixing runs at 44100 samples per second.
 */
package com.melmetec.filmcraft.client;

import com.mojang.blaze3d.audio.ListenerTransform;
import com.mojang.logging.LogUtils;
import com.melmetec.filmcraft.content.FilmcraftSounds;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.SoundEventListener;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Registered as a sound event listener only while recordsSoundEvents is true and listening has not
 * been turned off by stopListening.
 */
final class AudioClipRecorder implements SoundEventListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * A logged sound is not checked for being active until it is more than 250 ms past its start;
     * until then tick leaves it in activeSounds.
     */
    private static final long ACTIVE_GRACE_NANOS = 250_000_000L;
    /**
     * tick does its scan at most once per 100 ms; calls in between return at once.
     */
    private static final long ACTIVE_CHECK_INTERVAL_NANOS = 100_000_000L;
    // Finishing (loopback drain + OGG/FLAC encoding) runs off the game thread on a single low-priority
    // daemon thread, so encodes run one after another.
    private static final ExecutorService AUDIO_ENCODER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Frame-by-Frame-Audio");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    private final Minecraft minecraft;
    private final ResourceManager resources;
    private final Path output;
    /**
     * Empty marker file created before capture begins and deleted once the output is in place,
     * after a failure, or on cancel; createFile throws if it already exists, so an in-use clip
     * number fails construction.
     */
    private final Path reservation;
    private final long startedNanos;
    private final boolean stereo;
    private final boolean cameraRelative;
    // Null means this clip must use Minecraft's event audio. Otherwise the OpenAL loopback capture
    // owns the base mix. Camera clips additionally record every positional event so the virtual
    // camera can re-listen to all of them from the camera position.
    private final OpenAlLoopbackOutput.Capture loopbackCapture;
    /**
     * True for camera clips and for clips with no loopback capture; finish uses it to choose
     * between copying the raw capture and re-synthesizing events.
     */
    private final boolean recordsSoundEvents;
    /**
     * Every accepted sound, in play order; stopListening hands out a copy of it to finish.
     */
    private final List<RecordedSound> sounds = new ArrayList<>();
    /**
     * Sounds not yet seen stopped; tick removes them once the sound manager reports them inactive.
     */
    private final List<RecordedSound> activeSounds = new ArrayList<>();
    private boolean listening = true;
    /**
     * Time of the last tick scan, compared against ACTIVE_CHECK_INTERVAL_NANOS.
     */
    private long lastActiveCheckNanos;
    // Camera listener pose, set by updateListener and read when sounds are recorded.
    private volatile Vec3 capturePosition;
    private volatile Vec3 captureRight;

    private AudioClipRecorder(Minecraft minecraft, Path reelFolder, int clipNumber, boolean stereo, boolean cameraRelative) throws IOException {
        this.minecraft = minecraft;
        this.resources = minecraft.getResourceManager();
        Path audioFolder = RecordingStorage.audioFolder(reelFolder);
        this.output = audioFolder.resolve(clipNumber + ".ogg");
        this.reservation = audioFolder.resolve(clipNumber + ".ogg.pending");
        this.stereo = stereo;
        this.cameraRelative = cameraRelative;
        // The reservation is created before startedNanos is taken, so a clash on the clip number
        // throws before any capture or listener is set up.
        Files.createFile(this.reservation);
        this.startedNanos = System.nanoTime();
        Path rawAudio = audioFolder.resolve("." + clipNumber + ".minecraft-audio.pcm");
        // Either call may return null, in which case only event re-synthesis is used.
        this.loopbackCapture = cameraRelative
                ? OpenAlLoopbackOutput.beginVoiceOnlyCapture(rawAudio, stereo)
                : OpenAlLoopbackOutput.beginCapture(rawAudio, stereo);
        this.recordsSoundEvents = cameraRelative || this.loopbackCapture == null;
        if (this.recordsSoundEvents) this.minecraft.getSoundManager().addListener(this);
    }

    static AudioClipRecorder start(Minecraft minecraft, Path reelFolder, int clipNumber, boolean stereo, boolean cameraRelative) throws IOException {
        return new AudioClipRecorder(minecraft, reelFolder, clipNumber, stereo, cameraRelative);
    }

    /**
     * Has effect only for camera-relative clips; a null position leaves the previous pose. The
     * right vector is (-cos yaw, 0, -sin yaw): yaw 0 gives (-1, 0, 0), yaw 90 gives roughly (0, 0,
     * -1).
     */
    void updateListener(Vec3 position, float cameraYaw) {
        if (!cameraRelative || position == null) return;
        double yawRad = Math.toRadians(cameraYaw);
        this.capturePosition = position;
        this.captureRight = new Vec3(-Math.cos(yawRad), 0.0, -Math.sin(yawRad));
    }


    @Override
    public synchronized void onPlaySound(SoundInstance sound, WeighedSoundEvents weighedSoundEvents, float range) {
        // Events with no chosen sound are dropped, as is everything after stopListening.
        if (!listening || sound.getSound() == null) return;
        // The mod's own camera shooting sound is left out of the recording.
        if (sound.getLocation().equals(FilmcraftSounds.CAMERA_SHOOTING.get().getLocation())) return;

        // The start time is the elapsed time since construction, clamped so it never goes below
        // zero.
        addSound(sound, weighedSoundEvents, range, Math.max(0, System.nanoTime() - this.startedNanos));
    }

    private synchronized void addSound(SoundInstance instance, WeighedSoundEvents weighedSound, float range, long startNanos) {
        ListenerTransform listener = this.minecraft.getSoundManager().getListenerTransform();

        // Camera clips use the pose from updateListener once one has been set; until then, and for
        // other clips, the game's current listener transform is used.
        Vec3 audioListenerPosition = this.cameraRelative && this.capturePosition != null
                ? this.capturePosition
                : listener.position();
        Vec3 audioListenerRight = this.cameraRelative && this.captureRight != null
                ? this.captureRight
                : listener.right();

        // MASTER sounds are not scaled twice: their category volume counts as 1 and only the
        // master volume applies. For example, instance volume 0.8, category 0.5 and master 1.0
        // give 0.4; a result of zero drops the sound.
        float sourceVolume = instance.getSource() == SoundSource.MASTER ? 1.0F
                : this.minecraft.options.getSoundSourceVolume(instance.getSource());
        float masterVolume = this.minecraft.options.getSoundSourceVolume(SoundSource.MASTER);
        float volume = Mth.clamp(instance.getVolume() * sourceVolume * masterVolume, 0.0F, 1.0F);
        if (volume <= 0.0F) return;

        float partialTick = minecraft.getTimer().getGameTimeDeltaPartialTick(true);

        // Pitch is clamped to 0.5..2.0. Relative sounds keep their raw coordinates as an offset
        // from the listener; world sounds go through SableCameraCompatibility.worldPosition at the
        // current partial tick.
        RecordedSound recorded = new RecordedSound(
                startNanos,
                instance.getSound().getPath(),
                volume,
                Mth.clamp(instance.getPitch(), 0.5F, 2.0F),
                instance.isLooping(),
                instance.isRelative(),
                instance.getAttenuation(),
                range,
                instance.isRelative()
                        ? new Vec3(instance.getX(), instance.getY(), instance.getZ())
                        : SableCameraCompatibility.worldPosition(this.minecraft.level, new Vec3(instance.getX(), instance.getY(), instance.getZ()), partialTick),
                audioListenerPosition,
                audioListenerRight,
                instance
        );
        this.sounds.add(recorded);
        this.activeSounds.add(recorded);
    }

    /**
     * Called with the caller's clock in System.nanoTime units; stoppedNanos is recorded as time
     * since start, matching startNanos.
     */
    synchronized void tick(long nowNanos) {
        if (!this.listening || nowNanos - this.lastActiveCheckNanos < ACTIVE_CHECK_INTERVAL_NANOS) return;
        this.lastActiveCheckNanos = nowNanos;
        long elapsed = Math.max(0L, nowNanos - this.startedNanos);
        Iterator<RecordedSound> iterator = this.activeSounds.iterator();
        while (iterator.hasNext()) {
            RecordedSound sound = iterator.next();
            // Sounds still inside the grace window are skipped and checked again on a later scan.
            if (elapsed - sound.startNanos <= ACTIVE_GRACE_NANOS) continue;
            if (!this.minecraft.getSoundManager().isActive(sound.instance)) {
                sound.stoppedNanos = elapsed;
                iterator.remove();
            }
        }
    }

    // Encodes the audio on the background encoder thread, calling failureHandler (off the game thread)
    // if it fails.
    void finishAsync(double durationSeconds, Consumer<Exception> failureHandler) {
        AUDIO_ENCODER.execute(() -> {
            try {
                finish(durationSeconds);
            } catch (Exception exception) {
                failureHandler.accept(exception);
            }
        });
    }

    private void finish(double durationSeconds) throws IOException {
        // Listening must end first so that the sound list and the raw capture file are final
        // before they are read.
        List<RecordedSound> capturedSounds = this.stopListening();

        // Output length in samples, at least 1; for example 2.5 s gives 110250.
        long totalSamples = Math.max(1L, Math.round(durationSeconds * 44100.0));
        Path temporary = this.output.resolveSibling("." + this.output.getFileName() + ".tmp");
        try {
            // Pure loopback clips skip decoding and mixing and just re-encode the raw PCM.
            if (this.loopbackCapture != null && !this.recordsSoundEvents) {
                this.writeLoopbackAudio(temporary, totalSamples);
                moveReplace(temporary, this.output);
                Files.deleteIfExists(this.loopbackCapture.rawFile());
                Files.deleteIfExists(this.reservation);
                return;
            }

            Map<ResourceLocation, DecodedSound> decodedSounds = this.decodeSounds(capturedSounds);
            List<PreparedSound> preparedSounds = prepareSounds(capturedSounds, decodedSounds, totalSamples);
            // Without a loopback capture the base stream is null and readBaseAudio supplies
            // silence as the base.
            try (
                    InputStream baseAudio = this.loopbackCapture == null ? null : Files.newInputStream(this.loopbackCapture.rawFile());
                    OggFlacWriter writer = new OggFlacWriter(Files.newOutputStream(temporary), totalSamples, this.stereo ? 2 : 1)
            ) {
                short[] left = new short[OggFlacWriter.BLOCK_SIZE];
                short[] right = new short[OggFlacWriter.BLOCK_SIZE];
                float[] baseLeft = new float[OggFlacWriter.BLOCK_SIZE];
                float[] baseRight = new float[OggFlacWriter.BLOCK_SIZE];
                byte[] baseBytes = new byte[OggFlacWriter.BLOCK_SIZE * (this.stereo ? 4 : 2)];
                List<PreparedSound> activeSounds = new ArrayList<>();
                int nextSound = 0;
                int processedBlocks = 0;
                // preparedSounds is sorted by startSample, so nextSound walks forward once: each
                // block first drops sounds that ended before it, then adds every sound starting
                // before the block's end, skipping any that already ended.
                for (long blockStart = 0; blockStart < totalSamples; blockStart += OggFlacWriter.BLOCK_SIZE) {
                    int blockSize = (int) Math.min(OggFlacWriter.BLOCK_SIZE, totalSamples - blockStart);
                    long blockEnd = blockStart + blockSize;
                    long currentBlockStart = blockStart;
                    activeSounds.removeIf(sound -> sound.endSample <= currentBlockStart);
                    while (nextSound < preparedSounds.size() && preparedSounds.get(nextSound).startSample < blockEnd) {
                        PreparedSound sound = preparedSounds.get(nextSound++);
                        if (sound.endSample > blockStart) activeSounds.add(sound);
                    }
                    readBaseAudio(baseAudio, baseBytes, this.stereo, blockSize, baseLeft, baseRight);
                    mixBlock(activeSounds, blockStart, blockSize, baseLeft, baseRight, left, right);
                    // In mono the folded channel ends up in left, and the writer is opened with
                    // one channel.
                    if (!this.stereo) foldDownToMono(left, right, blockSize);
                    writer.write(left, right, blockSize);
                    // Every eighth block the thread sleeps briefly; the same pacing is used while
                    // copying and decoding.
                    if (++processedBlocks % 8 == 0) {
                        pauseBackgroundWork();
                    }
                }
            }
            moveReplace(temporary, this.output);
            if (this.loopbackCapture != null) Files.deleteIfExists(this.loopbackCapture.rawFile());
            Files.deleteIfExists(this.reservation);
        } catch (IOException | RuntimeException exception) {
            Files.deleteIfExists(temporary);
            if (this.loopbackCapture != null) Files.deleteIfExists(this.loopbackCapture.rawFile());
            Files.deleteIfExists(this.reservation);
            throw exception;
        }
    }

    /**
     * Converts one block of little-endian 16-bit PCM to floats in [-1, 1). The buffers are zeroed
     * first, so a short or missing stream leaves silence in the remaining frames; mono frames are
     * copied into both channels.
     */
    private static void readBaseAudio(InputStream input, byte[] bytes, boolean stereo, int frames, float[] left, float[] right) throws IOException {
        Arrays.fill(left, 0, frames, 0.0F);
        Arrays.fill(right, 0, frames, 0.0F);
        if (input == null) return;
        int bytesPerFrame = stereo ? 4 : 2;
        int read = readFully(input, bytes, frames * bytesPerFrame) / bytesPerFrame;
        for (int i = 0; i < read; i++) {
            int offset = i * bytesPerFrame;
            float leftSample = littleEndianShort(bytes, offset) / 32768.0F;
            float rightSample = stereo ? littleEndianShort(bytes, offset + 2) / 32768.0F : leftSample;
            left[i] = leftSample;
            right[i] = rightSample;
        }
    }

    /**
     * Integer average of the two channels written into left; the division truncates toward zero,
     * so (3 + 0) / 2 gives 1.
     */
    private static void foldDownToMono(short[] left, short[] right, int frames) {
        for (int i = 0; i < frames; i++) {
            left[i] = (short) ((left[i] + right[i]) / 2);
        }
    }

    // Stops the audio capture immediately; the drain/encode is left to finishAsync's background encoder.
    void stopCapture() {
        this.stopListening();
    }

    // Stops capturing and deletes the raw capture and reservation files.
    void cancel() {
        this.stopListening();
        try {
            if (this.loopbackCapture != null) Files.deleteIfExists(this.loopbackCapture.rawFile());
            Files.deleteIfExists(this.reservation);
        } catch (IOException ignored) {
        }
    }

    /**
     * The listener and capture are torn down only on the first call. Looping sounds never seen
     * stopped are given the current time as their end; non-looping ones keep Long.MAX_VALUE and
     * are later cut at their natural length.
     */
    private synchronized List<RecordedSound> stopListening() {
        if (this.listening) {
            this.listening = false;
            if (this.recordsSoundEvents) this.minecraft.getSoundManager().removeListener(this);
            if (this.loopbackCapture != null) OpenAlLoopbackOutput.endCapture(this.loopbackCapture);
        }
        long stopped = Math.max(0L, System.nanoTime() - this.startedNanos);
        for (RecordedSound sound : this.sounds) {
            if (sound.looping && sound.stoppedNanos == Long.MAX_VALUE) sound.stoppedNanos = stopped;
        }
        this.activeSounds.clear();
        return List.copyOf(this.sounds);
    }

    /**
     * Copies raw capture PCM into the encoder block by block, stopping at totalSamples even if the
     * capture is longer. If the capture runs out first, the second loop pads with silent blocks so
     * the file always holds exactly totalSamples frames.
     */
    private void writeLoopbackAudio(Path temporary, long totalSamples) throws IOException {
        int channels = this.stereo ? 2 : 1;
        int bytesPerFrame = channels * 2;
        byte[] bytes = new byte[OggFlacWriter.BLOCK_SIZE * bytesPerFrame];
        short[] left = new short[OggFlacWriter.BLOCK_SIZE];
        short[] right = new short[OggFlacWriter.BLOCK_SIZE];
        long written = 0L;
        int processedBlocks = 0;
        try (
                InputStream input = Files.newInputStream(this.loopbackCapture.rawFile());
                OggFlacWriter writer = new OggFlacWriter(Files.newOutputStream(temporary), totalSamples, channels)
        ) {
            while (written < totalSamples) {
                int wantedFrames = (int) Math.min(OggFlacWriter.BLOCK_SIZE, totalSamples - written);
                int read = readFully(input, bytes, wantedFrames * bytesPerFrame);
                // A trailing partial frame is dropped by the division; zero frames means the
                // capture is exhausted.
                int frames = read / bytesPerFrame;
                if (frames <= 0) break;
                for (int i = 0; i < frames; i++) {
                    int offset = i * bytesPerFrame;
                    left[i] = littleEndianShort(bytes, offset);
                    right[i] = this.stereo ? littleEndianShort(bytes, offset + 2) : 0;
                }
                writer.write(left, right, frames);
                written += frames;
                if (++processedBlocks % 8 == 0) {
                    pauseBackgroundWork();
                }
            }
            Arrays.fill(left, (short) 0);
            Arrays.fill(right, (short) 0);
            while (written < totalSamples) {
                int blockSize = (int) Math.min(OggFlacWriter.BLOCK_SIZE, totalSamples - written);
                writer.write(left, right, blockSize);
                written += blockSize;
                if (++processedBlocks % 8 == 0) {
                    pauseBackgroundWork();
                }
            }
        }
    }

    /**
     * Repeats read until length bytes arrive or the stream ends, returning the count actually
     * read, which is only short at end of stream.
     */
    private static int readFully(InputStream input, byte[] bytes, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int read = input.read(bytes, total, length - total);
            if (read < 0) break;
            total += read;
        }
        return total;
    }

    /**
     * The low byte is masked to unsigned and the high byte keeps its sign: bytes 0x34, 0x12 give
     * 0x1234, and 0xFF, 0xFF give -1.
     */
    private static short littleEndianShort(byte[] bytes, int offset) {
        return (short) ((bytes[offset] & 0xFF) | (bytes[offset + 1] << 8));
    }

    /**
     * computeIfAbsent decodes each distinct resource once, however many times it was played.
     */
    private Map<ResourceLocation, DecodedSound> decodeSounds(List<RecordedSound> capturedSounds) {
        Map<ResourceLocation, DecodedSound> decoded = new HashMap<>();
        for (RecordedSound sound : capturedSounds) {
            decoded.computeIfAbsent(sound.resource, this::decode);
        }
        return decoded;
    }

    /**
     * Reads the whole Ogg Vorbis resource into interleaved float samples. Any failure is logged
     * and yields EMPTY, whose zero frames make prepareSounds skip the sound instead of failing the
     * clip.
     */
    private DecodedSound decode(ResourceLocation resource) {
        try (InputStream input = this.resources.open(resource); JOrbisAudioStream stream = new JOrbisAudioStream(input)) {
            AudioFormat format = stream.getFormat();
            FloatArrayList samples = new FloatArrayList();
            int decodedChunks = 0;
            while (stream.readChunk(samples::add)) {
                if (++decodedChunks % 8 == 0) {
                    pauseBackgroundWork();
                }
            }
            return new DecodedSound(samples.toFloatArray(), format.getChannels(), format.getSampleRate());
        } catch (Exception exception) {
            LOGGER.warn("Could not decode recorded Minecraft sound {}", resource, exception);
            return DecodedSound.EMPTY;
        }
    }

    /**
     * Turns each recorded sound into a sample range in the output. Natural length is frames *
     * 44100 / (sampleRate * pitch), rounded up: 22050 frames at 22050 Hz and pitch 2.0 give 22050
     * samples. The end is the earliest of clip end, natural end (clip end for loops) and the stop
     * time; empty ranges are dropped.
     */
    private static List<PreparedSound> prepareSounds(List<RecordedSound> capturedSounds, Map<ResourceLocation, DecodedSound> decodedSounds, long totalSamples) {
        List<PreparedSound> prepared = new ArrayList<>();
        for (RecordedSound sound : capturedSounds) {
            DecodedSound decoded = decodedSounds.getOrDefault(sound.resource, DecodedSound.EMPTY);
            if (decoded.frames() <= 0) continue;
            long start = nanosToSamples(sound.startNanos);
            long naturalLength = Math.max(1L, (long) Math.ceil(decoded.frames() * 44100.0 / (decoded.sampleRate * sound.pitch)));
            long naturalEnd = sound.looping ? totalSamples : start + naturalLength;
            long end = Math.min(totalSamples, Math.min(naturalEnd, nanosToSamples(sound.stoppedNanos)));
            if (start >= end) continue;
            prepared.add(new PreparedSound(start, end, sound.pitch, sound.looping, decoded, gain(sound)));
        }
        // finish depends on this ascending order for its single forward pass.
        prepared.sort(Comparator.comparingLong(PreparedSound::startSample));
        return prepared;
    }

    /**
     * Adds every active sound into the base buffers, which are modified in place, then clamps and
     * converts the sums to 16-bit.
     */
    private static void mixBlock(List<PreparedSound> activeSounds, long blockStart, int blockSize, float[] baseLeft, float[] baseRight, short[] left, short[] right) {
        long blockEnd = blockStart + blockSize;
        for (PreparedSound sound : activeSounds) {
            DecodedSound source = sound.source;
            long from = Math.max(blockStart, sound.startSample);
            long to = Math.min(blockEnd, sound.endSample);
            if (from >= to) continue;

            for (long outputSample = from; outputSample < to; outputSample++) {
                // Position in source frames advances by pitch * sourceRate / 44100 per output
                // sample: at pitch 1 and 22050 Hz, offset 11 maps to 5.5, halfway between frames 5
                // and 6. Looping sounds wrap with the modulo; others are held at the last frame.
                double sourcePosition = (outputSample - sound.startSample) * sound.pitch * source.sampleRate / 44100.0F;
                if (sound.looping) sourcePosition %= source.frames();
                int first = Math.min(source.frames() - 1, (int) sourcePosition);
                int second = Math.min(source.frames() - 1, first + 1);
                float amount = (float) (sourcePosition - first);
                float leftSample = source.sample(first, 0) + (source.sample(second, 0) - source.sample(first, 0)) * amount;
                // Mono sources feed the same channel to both sides.
                int rightChannel = source.channels > 1 ? 1 : 0;
                float rightSample = source.sample(first, rightChannel) + (source.sample(second, rightChannel) - source.sample(first, rightChannel)) * amount;
                int target = (int) (outputSample - blockStart);
                baseLeft[target] += leftSample * sound.gain.left;
                baseRight[target] += rightSample * sound.gain.right;
            }
        }

        for (int i = 0; i < blockSize; i++) {
            left[i] = toPcm16(baseLeft[i]);
            right[i] = toPcm16(baseRight[i]);
        }
    }

    // Briefly yields the encoder thread so other threads stay responsive while audio is processed.
    private static void pauseBackgroundWork() {
        try {
            Thread.sleep(1L);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Linear attenuation scales by 1 - distance / range, so 4 blocks away with range 16 gives
     * 0.75; other attenuation types keep full gain. Pan is the unit offset projected onto the
     * listener's right vector, and positive pan lowers only the left side: pan 0.5 gives left =
     * half, right = full. Relative sounds pan by their own normalized x.
     */
    private static StereoGain gain(RecordedSound sound) {
        float distanceGain = 1.0F;
        double pan = 0.0D;
        if (!sound.relative) {
            Vec3 soundOffset = sound.position.subtract(sound.listenerPosition);
            if (sound.attenuation == SoundInstance.Attenuation.LINEAR && Float.isFinite(sound.audibleRange)) {
                // The range is floored at 0.001 to avoid dividing by zero.
                distanceGain = (float) Math.max(0.0D, 1.0D - soundOffset.length() / Math.max(0.001D, sound.audibleRange));
            }
            if (soundOffset.lengthSqr() > 1.0e-6D) {
                pan = Mth.clamp(soundOffset.normalize().dot(sound.listenerRight), -1.0D, 1.0D);
            }
        } else if (sound.position.lengthSqr() > 1.0e-6D) {
            pan = Mth.clamp(sound.position.normalize().x, -1.0D, 1.0D);
        }

        float base = sound.volume * distanceGain;
        float leftGain = base * (float) (pan > 0.0D ? 1.0D - pan : 1.0D);
        float rightGain = base * (float) (pan < 0.0D ? 1.0D + pan : 1.0D);
        return new StereoGain(leftGain, rightGain);
    }

    /**
     * Long.MAX_VALUE passes through unchanged as the "never stopped" marker; otherwise 0.5 s maps
     * to 22050 and negatives clamp to 0.
     */
    private static long nanosToSamples(long nanos) {
        if (nanos == Long.MAX_VALUE) return Long.MAX_VALUE;
        return Math.max(0L, Math.round(nanos / 1_000_000_000.0D * 44100.0));
    }

    /**
     * Scales by 32767 after clamping, so 1.0 becomes 32767 and -1.0 becomes -32767.
     */
    private static short toPcm16(float sample) {
        return (short) Math.round(Mth.clamp(sample, -1.0F, 1.0F) * Short.MAX_VALUE);
    }

    // Atomic where supported, so the output file is never seen half-written.
    private static void moveReplace(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * samples is interleaved by channel; frames divides its length by the channel count, and
     * sample clamps the channel so a request for channel 1 on mono data reads channel 0.
     */
    private record DecodedSound(float[] samples, int channels, float sampleRate) {
        private static final DecodedSound EMPTY = new DecodedSound(new float[0], 1, 44100.0F);

        private int frames() {
            return this.samples.length / Math.max(1, this.channels);
        }

        private float sample(int frame, int channel) {
            return this.samples[frame * this.channels + Math.min(channel, this.channels - 1)];
        }
    }

    private record StereoGain(float left, float right) {
    }

    private static final class RecordedSound {
        private final long startNanos;
        private final ResourceLocation resource;
        private final float volume;
        private final float pitch;
        private final boolean looping;
        private final boolean relative;
        private final SoundInstance.Attenuation attenuation;
        private final float audibleRange;
        private final Vec3 position;
        private final Vec3 listenerPosition;
        private final Vec3 listenerRight;
        private final SoundInstance instance;
        /**
         * Long.MAX_VALUE until tick sees the sound stop or stopListening ends a looping one;
         * written under the recorder's lock.
         */
        private long stoppedNanos = Long.MAX_VALUE;

        private RecordedSound(long startNanos, ResourceLocation resource, float volume, float pitch, boolean looping, boolean relative, SoundInstance.Attenuation attenuation, float audibleRange, Vec3 position, Vec3 listenerPosition, Vec3 listenerRight, SoundInstance instance) {
            this.startNanos = startNanos;
            this.resource = resource;
            this.volume = volume;
            this.pitch = pitch;
            this.looping = looping;
            this.relative = relative;
            this.attenuation = attenuation;
            this.audibleRange = audibleRange;
            this.position = position;
            this.listenerPosition = listenerPosition;
            this.listenerRight = listenerRight;
            this.instance = instance;
        }
    }

    /**
     * startSample and endSample form a half-open range in 44100 Hz output samples.
     */
    private record PreparedSound(long startSample, long endSample, float pitch, boolean looping, DecodedSound source, StereoGain gain) {
    }
}
