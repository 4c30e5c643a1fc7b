/*
 * Relays audio that an OpenAL loopback device renders to a real hardware device on a dedicated
 * pump thread, and can also write each rendered chunk to a raw PCM file. The expected call order
 * is prepare, then start, with beginCapture and endCapture only while active, and stop at the end.
 * The pump renders 20 ms chunks from the loopback device and mixes in the registered URL streams.
 * It hands each chunk to the current Capture, which adds voice chat from the VoiceMix ring buffer,
 * and then queues the chunk on a streaming hardware source. A looping shooting-sound source on the
 * hardware context reads its position and gain from volatile fields that other threads write.
 */
package com.melmetec.filmcraft.client;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.openal.EXTThreadLocalContext;
import org.lwjgl.openal.SOFTLoopback;
import org.slf4j.Logger;

public final class OpenAlLoopbackOutput {
    public static final int SAMPLE_RATE = 44100;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * 882 frames at 44100 Hz is 20 ms. The pump renders exactly this many frames, and the Capture
     * scratch arrays are sized for it.
     */
    private static final int FRAMES_PER_CHUNK = 882;
    /**
     * Three queued 20 ms buffers keep about 60 ms of audio ahead of the hardware; the pump refills
     * whichever buffer has finished.
     */
    private static final int PLAYBACK_BUFFERS = 3;
    /**
     * SAMPLE_RATE * 4 gives 176400 frames, four seconds of voice ring buffer.
     */
    private static final VoiceMix VOICE_MIX = new VoiceMix(SAMPLE_RATE * 4);
    /**
     * Concurrent because callers add and remove entries while the pump thread iterates the values.
     */
    private static final Map<Object, UrlAudioPlayback> URL_AUDIO = new ConcurrentHashMap<>();

    /**
     * Zero means no device is held. The value stays set until start hands the device to the pump
     * or abandonPreparedDevice closes it.
     */
    private static long preparedHardwareDevice;
    private static Thread pumpThread;
    /**
     * The pump loop runs only while this is set; stop and a pump failure clear it.
     */
    private static volatile boolean running;
    private static volatile boolean active;
    private static volatile Capture capture;
    private static volatile boolean monitorShooting;
    /**
     * Set by startShootingMonitor and cleared by the pump after it rewinds the source, so each
     * start plays the sound from its beginning.
     */
    private static volatile boolean resetMonitorShooting;
    private static volatile float monitorShootingX;
    private static volatile float monitorShootingY;
    /**
     * The default direction (0, 0, -1) points straight ahead in OpenAL's listener-relative space.
     */
    private static volatile float monitorShootingZ = -1.0F;
    private static volatile float monitorShootingGain = 1.0F;
    private static volatile CaptureListener captureListener;

    /**
     * Decoded once by the first pump run and read only on the pump thread; an empty array means no
     * shooting source is created.
     */
    private static short[] shootingPcm = new short[0];

    private OpenAlLoopbackOutput() {
    }

    public static synchronized boolean prepare(String requestedDevice) {
        // Returns true at once when a device is already held or the relay is running, so repeated
        // calls open nothing new.
        if (preparedHardwareDevice != 0L || active) {
            return true;
        }
        if (requestedDevice != null && !requestedDevice.isBlank()) {
            preparedHardwareDevice = ALC10.alcOpenDevice(requestedDevice);
        }
        if (preparedHardwareDevice == 0L) {
            // A null name opens the default device. This is the fallback when no name is given or
            // the named device fails to open.
            preparedHardwareDevice = ALC10.alcOpenDevice((ByteBuffer) null);
        }
        return preparedHardwareDevice != 0L;
    }

    public static synchronized void abandonPreparedDevice() {
        if (preparedHardwareDevice != 0L) {
            ALC10.alcCloseDevice(preparedHardwareDevice);
            preparedHardwareDevice = 0L;
        }
    }

    /**
     * Ownership of the prepared device passes to the pump thread, which closes it. Clearing the
     * field keeps abandonPreparedDevice from closing it as well.
     */
    public static synchronized void start(long loopbackDevice) {
        // This is a no-op while already active or when prepare has not succeeded, since no
        // hardware device is held then.
        if (active || preparedHardwareDevice == 0L) {
            return;
        }
        long hardwareDevice = preparedHardwareDevice;
        preparedHardwareDevice = 0L;
        active = true;
        running = true;
        pumpThread = new Thread(() -> pump(loopbackDevice, hardwareDevice), "Frame-by-Frame-OpenAL-Output");
        // Daemon, so the relay never keeps the JVM alive; its priority is one step below normal,
        // but never under the minimum.
        pumpThread.setDaemon(true);
        pumpThread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
        pumpThread.start();
        LOGGER.info("Frame by Frame is routing Minecraft audio through OpenAL loopback");
    }

    public static synchronized void stop() {
        // The pump checks this flag at least every 5 ms, and its finally block frees the OpenAL
        // objects and closes the hardware device.
        running = false;
        Thread thread = pumpThread;
        if (thread != null) {
            try {
                // Waits at most one second so the caller cannot block indefinitely on the pump.
                thread.join(1000L);
            } catch (InterruptedException exception) {
                // Restores the interrupt flag so the caller still sees the interruption.
                Thread.currentThread().interrupt();
            }
        }
        pumpThread = null;
        active = false;
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isCapturing() {
        return capture != null;
    }

    static boolean startUrlAudio(Object owner, ProcessPcmAudioStream stream, float volume) {
        if (!active || owner == null || stream == null) {
            return false;
        }
        // Volume is clamped at zero. A playback already registered for the same owner is replaced
        // and marked inactive, so the pump skips it even if it still holds a reference.
        UrlAudioPlayback previous = URL_AUDIO.put(owner, new UrlAudioPlayback(stream, Math.max(0.0F, volume)));
        if (previous != null) {
            previous.active = false;
        }
        return true;
    }

    static void pauseUrlAudio(Object owner, boolean paused) {
        UrlAudioPlayback playback = URL_AUDIO.get(owner);
        if (playback != null) {
            playback.paused = paused;
        }
    }

    static void setUrlAudioVolume(Object owner, float volume) {
        UrlAudioPlayback playback = URL_AUDIO.get(owner);
        if (playback != null) {
            playback.volume = Math.max(0.0F, volume);
        }
    }

    static void stopUrlAudio(Object owner) {
        UrlAudioPlayback playback = URL_AUDIO.remove(owner);
        if (playback != null) {
            playback.active = false;
        }
    }

    /** The shooting sound is a mono source positioned relative to the listener. It is attenuated and directionally
     *  placed only on the hardware monitor output; capture never receives it. */
    public static void startShootingMonitor(float volume, Vec3 source, Vec3 listener, float listenerYaw) {
        // Positions are computed before the flags are set, so the pump never plays the restarted
        // sound with stale coordinates.
        updateShootingMonitor(volume, source, listener, listenerYaw);
        resetMonitorShooting = true;
        monitorShooting = true;
    }

    public static void updateShootingMonitor(float volume, Vec3 source, Vec3 listener, float listenerYaw) {
        // Without positions the sound plays straight ahead at the plain volume, with no distance
        // attenuation.
        if (source == null || listener == null) {
            monitorShootingX = 0.0F;
            monitorShootingY = 0.0F;
            monitorShootingZ = -1.0F;
            monitorShootingGain = Math.max(0.0F, volume);
            return;
        }
        Vec3 offset = source.subtract(listener);
        double distance = offset.length();
        // Gain falls linearly to zero at 48 blocks; at 12 blocks, for example, attenuation is 1 -
        // 12/48 = 0.75.
        float attenuation = (float) Math.max(0.0, 1.0 - (distance / 48.0));
        double yaw = Math.toRadians(listenerYaw);
        double rightX = -Math.cos(yaw);
        double rightZ = -Math.sin(yaw);
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        // The offset is projected onto the yaw-derived right and forward axes. With yaw 0, right
        // is (-1, 0) and forward is (0, 1): an offset of (0, 0, 10) gives local (0, 0, -10), which
        // is ahead, and (-5, 0, 0) gives local x = 5, which is to the right.
        double localX = offset.x * rightX + offset.z * rightZ;
        double localY = offset.y;
        double localZ = -(offset.x * forwardX + offset.z * forwardZ);
        double length = Math.sqrt(localX * localX + localY * localY + localZ * localZ);
        // A source at the listener has no direction, so it falls back to straight ahead instead of
        // dividing by a near-zero length.
        if (length < 1.0E-6D) {
            monitorShootingX = 0.0F;
            monitorShootingY = 0.0F;
            monitorShootingZ = -1.0F;
        } else {
            monitorShootingX = (float) (localX / length);
            monitorShootingY = (float) (localY / length);
            monitorShootingZ = (float) (localZ / length);
        }
        monitorShootingGain = Math.max(0.0F, volume) * attenuation;
    }

    /** Stores the listener transform used while capturing; cleared when the capture ends. */
    public static void setCaptureListener(Vec3 position, float yaw) {
        // A null position is ignored and leaves any earlier listener in place.
        if (position != null) {
            captureListener = new CaptureListener(position, yaw);
        }
    }

    static CaptureListener captureListener() {
        return captureListener;
    }

    public static void stopShootingMonitor() {
        monitorShooting = false;
    }

    static synchronized Capture beginCapture(Path rawFile, boolean stereo) throws IOException {
        return beginCapture(rawFile, stereo, true);
    }

    static synchronized Capture beginVoiceOnlyCapture(Path rawFile, boolean stereo) throws IOException {
        return beginCapture(rawFile, stereo, false);
    }

    /**
     * The public wrappers hold the class lock, which makes the null check on capture and its
     * assignment atomic.
     */
    private static Capture beginCapture(Path rawFile, boolean stereo, boolean includeLoopback) throws IOException {
        if (!active) {
            return null;
        }
        if (capture != null) {
            throw new IOException("Another audio reel is already recording");
        }
        // Any existing file is removed, so the new recording never appends to an old one.
        Files.deleteIfExists(rawFile);
        Capture created = new Capture(rawFile, stereo, includeLoopback);
        // The voice ring is cleared before capture is published. Voice only accumulates while a
        // capture exists, so nothing from before this call is written.
        VOICE_MIX.reset();
        capture = created;
        return created;
    }

    static synchronized void endCapture(Capture expected) {
        // Only the current capture is ended, so a stale handle cannot close a newer recording.
        if (capture == expected) {
            capture = null;
            // The pump may still hold this capture for one more chunk; write checks the closed
            // flag under the same monitor and skips it.
            expected.closeQuietly();
            VOICE_MIX.reset();
            captureListener = null;
        }
    }

    /** Voice chat is not rendered into the hardware loopback device; therefore it cannot leak into the live monitor.
     *  The voice is resampled to 44.1 kHz and added only to the capture mixer. */
    public static void submitVoiceChatAudio(Object speaker, short[] stereoSamples, int sourceRate) {
        // Voice is dropped while nothing is recording; fewer than two samples is not one full
        // stereo frame.
        if (capture == null || stereoSamples == null || stereoSamples.length < 2 || sourceRate <= 0) {
            return;
        }
        VOICE_MIX.submit(speaker, stereoSamples, sourceRate);
    }

    private static void pump(long loopbackDevice, long hardwareDevice) {
        short[] samples = new short[FRAMES_PER_CHUNK * 2];
        long hardwareContext = 0L;
        int source = 0;
        int shootingSource = 0;
        int shootingBuffer = 0;
        int[] buffers = new int[PLAYBACK_BUFFERS];
        try {
            if (shootingPcm.length == 0) {
                shootingPcm = loadShootingPcm();
            }
            ALCCapabilities hardwareCapabilities = ALC.createCapabilities(hardwareDevice);
            hardwareContext = ALC10.alcCreateContext(hardwareDevice, (IntBuffer) null);
            // The thread-local context extension makes the hardware context current only on this
            // thread, so other threads' current contexts are not touched.
            if (hardwareContext == 0L || !ALC10.alcIsExtensionPresent(hardwareDevice, "ALC_EXT_thread_local_context")
                    || !EXTThreadLocalContext.alcSetThreadContext(hardwareContext)) {
                throw new IllegalStateException("Could not create the hardware OpenAL relay context");
            }
            AL.setCurrentThread(AL.createCapabilities(hardwareCapabilities));
            AL10.alGenBuffers(buffers);
            // Three silent buffers are queued first so the source starts playing at once and
            // reports processed buffers to drive the loop.
            short[] silence = new short[FRAMES_PER_CHUNK * 2];
            for (int buffer : buffers) {
                AL10.alBufferData(buffer, AL10.AL_FORMAT_STEREO16, silence, SAMPLE_RATE);
            }
            source = AL10.alGenSources();
            AL10.alSourceQueueBuffers(source, buffers);
            AL10.alSourcePlay(source);

            // The shooting sound is monitor-only. It does not follow the reel/voice capture path.
            if (shootingPcm.length >= 2) {
                shootingBuffer = AL10.alGenBuffers();
                AL10.alBufferData(shootingBuffer, AL10.AL_FORMAT_MONO16, stereoToMono(shootingPcm), SAMPLE_RATE);
                shootingSource = AL10.alGenSources();
                AL10.alSourcei(shootingSource, AL10.AL_BUFFER, shootingBuffer);
                AL10.alSourcei(shootingSource, AL10.AL_LOOPING, AL10.AL_TRUE);
                AL10.alSourcei(shootingSource, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
                // Source-relative with zero rolloff, so OpenAL applies no distance falloff of its
                // own; distance is carried only by the gain that updateShootingMonitor computes.
                AL10.alSourcef(shootingSource, AL10.AL_ROLLOFF_FACTOR, 0.0F);
            }

            while (running) {
                // Pacing comes from the hardware: a new chunk is rendered from the loopback device
                // only after the hardware finishes one 20 ms buffer.
                while (running && AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED) == 0) {
                    Thread.sleep(5L);
                }
                if (!running) {
                    return;
                }
                int buffer = AL10.alSourceUnqueueBuffers(source);
                SOFTLoopback.alcRenderSamplesSOFT(loopbackDevice, samples, FRAMES_PER_CHUNK);
                // URL audio is mixed before capture, so recordings and the monitor both contain
                // it.
                mixUrlAudio(samples, FRAMES_PER_CHUNK);
                Capture current = capture;
                if (current != null) {
                    // The capture copies samples before adding voice, so voice never reaches the
                    // buffer queued to the hardware below.
                    current.write(samples, FRAMES_PER_CHUNK);
                }
                AL10.alBufferData(buffer, AL10.AL_FORMAT_STEREO16, samples, SAMPLE_RATE);
                AL10.alSourceQueueBuffers(source, buffer);
                // Restarts playback if the source stopped after running out of queued buffers.
                if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
                    AL10.alSourcePlay(source);
                }
                updateHardwareShootingSource(shootingSource);
            }
        } catch (Exception exception) {
            LOGGER.error("Minecraft's OpenAL hardware relay stopped unexpectedly", exception);
            // Clearing both flags makes startUrlAudio and beginCapture refuse new work once the
            // relay has failed.
            running = false;
            active = false;
        } finally {
            if (source != 0) {
                AL10.alSourceStop(source);
                AL10.alDeleteSources(source);
                AL10.alDeleteBuffers(buffers);
            }
            if (shootingSource != 0) {
                AL10.alSourceStop(shootingSource);
                // The buffer is detached from the shooting source before deletion, because OpenAL
                // will not delete a buffer still attached to a source.
                AL10.alSourcei(shootingSource, AL10.AL_BUFFER, 0);
                AL10.alDeleteSources(shootingSource);
            }
            if (shootingBuffer != 0) {
                AL10.alDeleteBuffers(shootingBuffer);
            }
            AL.setCurrentThread(null);
            EXTThreadLocalContext.alcSetThreadContext(0L);
            if (hardwareContext != 0L) {
                ALC10.alcDestroyContext(hardwareContext);
            }
            // The hardware device is closed on every exit path, as the pump took ownership of it
            // in start.
            ALC10.alcCloseDevice(hardwareDevice);
        }
    }

    private static void mixUrlAudio(short[] samples, int frames) {
        for (UrlAudioPlayback playback : URL_AUDIO.values()) {
            // Inactive, paused or silent playbacks are skipped without reading from their streams.
            if (!playback.active || playback.paused || playback.volume <= 0.0F) {
                continue;
            }
            playback.stream.mixInto(samples, frames, playback.volume);
        }
    }

    private static final class UrlAudioPlayback {
        private final ProcessPcmAudioStream stream;
        /**
         * These fields are written by caller threads and read by the pump thread, hence volatile.
         */
        private volatile float volume;
        private volatile boolean paused;
        private volatile boolean active = true;

        private UrlAudioPlayback(ProcessPcmAudioStream stream, float volume) {
            this.stream = stream;
            this.volume = volume;
        }
    }

    private static void updateHardwareShootingSource(int source) {
        if (source == 0) {
            return;
        }
        // The rewind happens before the gain check, so the next play starts at the beginning even
        // after a silent stretch.
        if (resetMonitorShooting) {
            AL10.alSourceStop(source);
            AL10.alSourceRewind(source);
            resetMonitorShooting = false;
        }
        // A stopped monitor or a zero gain stops the source instead of leaving it playing
        // silently.
        if (!monitorShooting || monitorShootingGain <= 0.0F) {
            if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING) {
                AL10.alSourceStop(source);
            }
            return;
        }
        // The position and gain are refreshed once per 20 ms chunk.
        AL10.alSource3f(source, AL10.AL_POSITION, monitorShootingX, monitorShootingY, monitorShootingZ);
        AL10.alSourcef(source, AL10.AL_GAIN, monitorShootingGain);
        if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
            AL10.alSourcePlay(source);
        }
    }

    private static short[] stereoToMono(short[] stereo) {
        short[] mono = new short[stereo.length / 2];
        for (int frame = 0; frame < mono.length; frame++) {
            // The sum is done in int before halving, so two full-scale samples cannot overflow the
            // short.
            mono[frame] = (short) ((stereo[frame * 2] + stereo[frame * 2 + 1]) / 2);
        }
        return mono;
    }

    private static short[] loadShootingPcm() {
        try (InputStream input = OpenAlLoopbackOutput.class.getResourceAsStream(
                "/assets/filmcraft/sounds/camera/shooting.ogg")) {
            if (input == null) {
                throw new IOException("camera shooting sound is missing");
            }
            try (JOrbisAudioStream stream = new JOrbisAudioStream(input)) {
                AudioFormat format = stream.getFormat();
                FloatArrayList decoded = new FloatArrayList();
                // Each call appends decoded float samples, interleaved by channel, until the
                // stream reports its end.
                while (stream.readChunk(decoded::add)) {
                }
                int sourceChannels = Math.max(1, format.getChannels());
                int sourceFrames = decoded.size() / sourceChannels;
                // Example: 48000 frames at 48000 Hz gives round(48000 * 44100 / 48000) = 44100
                // output frames.
                int outputFrames = Math.max(1, Math.round((long) sourceFrames * SAMPLE_RATE / format.getSampleRate()));
                short[] output = new short[outputFrames * 2];
                for (int frame = 0; frame < outputFrames; frame++) {
                    // This resamples by linear interpolation. For a 48000 Hz source, output frame
                    // 1 maps to position 1.088, so it blends frames 1 and 2 with fraction 0.088.
                    double sourcePosition = frame * format.getSampleRate() / SAMPLE_RATE;
                    int sourceFrame = Math.min(sourceFrames - 1, (int) sourcePosition);
                    int nextFrame = Math.min(sourceFrames - 1, sourceFrame + 1);
                    float fraction = (float) (sourcePosition - sourceFrame);
                    output[frame * 2] = floatToPcm(interpolate(decoded, sourceChannels, sourceFrame, nextFrame, 0, fraction));
                    // A mono source reads channel 0 for both sides, so the output is always
                    // two-channel.
                    int rightChannel = sourceChannels > 1 ? 1 : 0;
                    output[frame * 2 + 1] = floatToPcm(interpolate(decoded, sourceChannels, sourceFrame, nextFrame, rightChannel, fraction));
                }
                return output;
            }
        } catch (Exception exception) {
            LOGGER.warn("Could not load the monitor-only camera shooting sound", exception);
            // An empty result makes the pump skip creating the shooting source.
            return new short[0];
        }
    }

    private static float interpolate(FloatArrayList samples, int channels, int frame, int nextFrame, int channel, float fraction) {
        // Samples are interleaved, so channel c of frame f is at f * channels + c.
        float first = samples.getFloat((frame * channels) + channel);
        float second = samples.getFloat((nextFrame * channels) + channel);
        return first + ((second - first) * fraction);
    }

    private static short floatToPcm(float sample) {
        float clamped = Math.max(-1.0F, Math.min(1.0F, sample));
        // After the clamp, -1.0 maps to -32767 and 1.0 maps to 32767.
        return (short) Math.round(clamped * 32767.0F);
    }

    /** Returns left/right gains for a source, attenuated linearly up to maxDistance and panned by the listener's
     * yaw. */
    static float[] positionalGain(Vec3 source, Vec3 listener, float listenerYaw, float maxDistance, float volume) {
        if (source == null || listener == null) {
            return new float[]{volume, volume};
        }
        Vec3 offset = source.subtract(listener);
        double distance = offset.length();
        // A maxDistance of zero or less turns attenuation off; otherwise gain reaches zero at
        // maxDistance.
        float attenuation = maxDistance <= 0.0F ? 1.0F : (float) Math.max(0.0, 1.0 - (distance / maxDistance));
        double horizontal = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
        double pan = 0.0D;
        if (horizontal > 1.0E-6D) {
            double yaw = Math.toRadians(listenerYaw);
            double rightX = -Math.cos(yaw);
            double rightZ = -Math.sin(yaw);
            // Pan is the horizontal unit direction dotted with the right axis. With yaw 0, an
            // offset of (-3, 0, 0) gives pan 1, so the left gain is 0 and the right gain is the
            // full base.
            pan = Math.max(-1.0D, Math.min(1.0D, (offset.x / horizontal) * rightX + (offset.z / horizontal) * rightZ));
        }
        float base = Math.max(0.0F, volume) * attenuation;
        // Only the channel away from the source is reduced; a source straight ahead (pan 0) keeps
        // both channels at base.
        float left = base * (float) (pan > 0.0D ? 1.0D - pan : 1.0D);
        float right = base * (float) (pan < 0.0D ? 1.0D + pan : 1.0D);
        return new float[]{left, right};
    }

    private static void shortsToLittleEndian(short[] samples, byte[] output, int frames) {
        int byteIndex = 0;
        // The output array must hold frames * 4 bytes, the low byte of each sample first.
        for (int index = 0; index < frames * 2; index++) {
            short sample = samples[index];
            output[byteIndex++] = (byte) sample;
            output[byteIndex++] = (byte) (sample >>> 8);
        }
    }

    record CaptureListener(Vec3 position, float yaw) {
    }

    static final class Capture {
        private final Path rawFile;
        private final boolean stereo;
        private final boolean includeLoopback;
        /**
         * Raw headerless 16-bit little-endian PCM, written through a 256 KiB buffer.
         */
        private final OutputStream output;
        private final short[] mixedSamples = new short[FRAMES_PER_CHUNK * 2];
        private final byte[] stereoBytes = new byte[FRAMES_PER_CHUNK * 4];
        private final byte[] monoBytes = new byte[FRAMES_PER_CHUNK * 2];
        private boolean closed;

        private Capture(Path rawFile, boolean stereo, boolean includeLoopback) throws IOException {
            this.rawFile = rawFile;
            this.stereo = stereo;
            this.includeLoopback = includeLoopback;
            this.output = new BufferedOutputStream(Files.newOutputStream(rawFile), 256 * 1024);
        }

        /**
         * Synchronized with closeQuietly, so a write never runs on a closed stream.
         */
        private synchronized void write(short[] samples, int frames) throws IOException {
            if (closed) {
                return;
            }
            if (includeLoopback) {
                System.arraycopy(samples, 0, mixedSamples, 0, frames * 2);
            } else {
                // A voice-only capture starts each chunk from silence instead of the game audio.
                Arrays.fill(mixedSamples, 0, frames * 2, (short) 0);
            }
            // Reading the voice ring advances its position, which happens only on capture writes.
            OpenAlLoopbackOutput.VOICE_MIX.mixInto(mixedSamples, frames);
            if (stereo) {
                shortsToLittleEndian(mixedSamples, stereoBytes, frames);
                output.write(stereoBytes, 0, frames * 4);
            } else {
                int target = 0;
                for (int frame = 0; frame < frames; frame++) {
                    // Mono output averages left and right; the casts that follow keep the low byte
                    // and then the next byte of the int.
                    int mixed = (mixedSamples[frame * 2] + mixedSamples[frame * 2 + 1]) / 2;
                    monoBytes[target++] = (byte) mixed;
                    monoBytes[target++] = (byte) (mixed >>> 8);
                }
                output.write(monoBytes, 0, target);
            }
        }

        Path rawFile() {
            return rawFile;
        }

        boolean stereo() {
            return stereo;
        }

        synchronized void closeQuietly() {
            if (closed) {
                return;
            }
            closed = true;
            try {
                output.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static final class VoiceMix {
        /**
         * 44100 / 20 = 2205 frames, so new voice lands at least 50 ms ahead of the read position
         * to absorb jitter in packet arrival.
         */
        private static final int START_DELAY_FRAMES = SAMPLE_RATE / 20;
        /**
         * The int accumulators let overlapping speakers sum without clipping until mixInto clamps
         * them.
         */
        private final int[] left;
        private final int[] right;
        /**
         * Maps each speaker object, by identity, to the ring frame where its last packet ended, so
         * consecutive packets from one speaker play back to back.
         */
        private final Map<Object, Long> sourceEnds = new IdentityHashMap<>();
        private long readFrame;

        private VoiceMix(int capacityFrames) {
            left = new int[capacityFrames];
            right = new int[capacityFrames];
        }

        synchronized void reset() {
            Arrays.fill(left, 0);
            Arrays.fill(right, 0);
            sourceEnds.clear();
            readFrame = 0L;
        }

        synchronized void submit(Object source, short[] stereo, int sourceRate) {
            int sourceFrames = stereo.length / 2;
            // Example: 960 frames at 48000 Hz gives round(960 * 44100 / 48000) = 882 output
            // frames.
            int outputFrames = Math.max(1, (int) Math.round(sourceFrames * (double) SAMPLE_RATE / sourceRate));
            long earliest = readFrame + START_DELAY_FRAMES;
            // Example: readFrame 1000 gives earliest 3205. If the speaker's last packet ended at
            // 4000, this one starts at 4000.
            long start = Math.max(earliest, sourceEnds.getOrDefault(source, earliest));
            // Keep the ring buffer from wrapping over frames that have not been read yet.
            long latest = readFrame + left.length - 1;
            // Frames past latest are dropped; for a start at or beyond latest the packet is
            // dropped entirely.
            outputFrames = (int) Math.min(outputFrames, Math.max(0, latest - start));
            for (int frame = 0; frame < outputFrames; frame++) {
                double position = frame * (double) sourceRate / SAMPLE_RATE;
                int first = Math.min(sourceFrames - 1, (int) position);
                int second = Math.min(sourceFrames - 1, first + 1);
                double fraction = position - first;
                // Positions are absolute frame counts, reduced modulo the capacity to a ring slot.
                int target = (int) ((start + frame) % left.length);
                left[target] += interpolatePcm(stereo[first * 2], stereo[second * 2], fraction);
                right[target] += interpolatePcm(stereo[first * 2 + 1], stereo[second * 2 + 1], fraction);
            }
            // Recording the end even for a truncated packet keeps the next packet after it.
            sourceEnds.put(source, start + outputFrames);
            // Ends already behind the read position no longer affect placement, since start is
            // never below earliest, so they are pruned to bound the map.
            sourceEnds.entrySet().removeIf(entry -> entry.getValue() < readFrame);
        }

        synchronized void mixInto(short[] output, int frames) {
            for (int frame = 0; frame < frames; frame++) {
                int index = (int) (readFrame % left.length);
                int outputIndex = frame * 2;
                output[outputIndex] = clampPcm(output[outputIndex] + left[index]);
                output[outputIndex + 1] = clampPcm(output[outputIndex + 1] + right[index]);
                // Each slot is zeroed once read, so the next lap starts from silence.
                left[index] = 0;
                right[index] = 0;
                readFrame++;
            }
        }

        private static int interpolatePcm(short first, short second, double fraction) {
            // The product is done in double and rounded, so the result may lie between the two
            // inputs.
            return (int) Math.round(first + ((second - first) * fraction));
        }

        private static short clampPcm(int sample) {
            // Clamps the summed voice and game audio to the 16-bit range instead of letting it
            // wrap.
            return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
        }
    }
}
