// Stand-in for Minecraft's Channel: one OpenAL source, playing a static buffer or a stream of queued buffers.
package com.mojang.blaze3d.audio;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;
import org.slf4j.Logger;

public class Channel {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int QUEUED_BUFFER_COUNT = 4;

    private final int source;
    private final AtomicBoolean initialized = new AtomicBoolean(true);
    private int streamingBufferSize = 16384;
    private AudioStream stream;
    // What the channel was told, kept so it can be read back.
    private Vec3 position = Vec3.ZERO;
    private float volume = 1.0F;
    private float pitch = 1.0F;
    private boolean looping;
    private boolean relative;
    private float attenuationDistance;
    private SoundBuffer staticBuffer;
    private byte[] firstStreamedBytes;

    private Channel(int source) {
        this.source = source;
    }

    static Channel create() {
        AL10.alGetError();
        int source = AL10.alGenSources();
        return AL10.alGetError() == AL10.AL_NO_ERROR ? new Channel(source) : null;
    }

    public void destroy() {
        if (this.initialized.compareAndSet(true, false)) {
            AL10.alSourceStop(this.source);
            removeProcessedBuffers();
            AL10.alSourcei(this.source, AL10.AL_BUFFER, 0);
            AL10.alDeleteSources(this.source);
            if (this.stream != null) {
                try {
                    this.stream.close();
                } catch (IOException exception) {
                    LOGGER.error("Failed to close audio stream", exception);
                }
                this.stream = null;
            }
        }
    }

    public void play() {
        AL10.alSourcePlay(this.source);
    }

    private int getState() {
        return this.initialized.get() ? AL10.alGetSourcei(this.source, AL10.AL_SOURCE_STATE) : AL10.AL_STOPPED;
    }

    public void pause() {
        if (getState() == AL10.AL_PLAYING) {
            AL10.alSourcePause(this.source);
        }
    }

    public void unpause() {
        if (getState() == AL10.AL_PAUSED) {
            AL10.alSourcePlay(this.source);
        }
    }

    public void stop() {
        if (this.initialized.get()) {
            AL10.alSourceStop(this.source);
        }
    }

    public boolean playing() {
        return getState() == AL10.AL_PLAYING;
    }

    public boolean stopped() {
        return getState() == AL10.AL_STOPPED;
    }

    public void setSelfPosition(Vec3 position) {
        this.position = position;
        AL10.alSource3f(this.source, AL10.AL_POSITION, (float) position.x, (float) position.y, (float) position.z);
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
        AL10.alSourcef(this.source, AL10.AL_PITCH, pitch);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        AL10.alSourcei(this.source, AL10.AL_LOOPING, looping ? AL10.AL_TRUE : AL10.AL_FALSE);
    }

    public void setVolume(float volume) {
        this.volume = volume;
        AL10.alSourcef(this.source, AL10.AL_GAIN, volume);
    }

    public void disableAttenuation() {
        this.attenuationDistance = 0.0F;
        AL10.alSourcef(this.source, AL10.AL_ROLLOFF_FACTOR, 0.0F);
    }

    /** Gain falls linearly from the source to silence at the given distance. */
    public void linearAttenuation(float distance) {
        this.attenuationDistance = distance;
        AL10.alSourcef(this.source, AL10.AL_ROLLOFF_FACTOR, 1.0F);
        AL10.alSourcef(this.source, AL10.AL_REFERENCE_DISTANCE, 0.0F);
        AL10.alSourcef(this.source, AL10.AL_MAX_DISTANCE, distance);
    }

    public void setRelative(boolean relative) {
        this.relative = relative;
        AL10.alSourcei(this.source, AL10.AL_SOURCE_RELATIVE, relative ? AL10.AL_TRUE : AL10.AL_FALSE);
    }

    public void attachStaticBuffer(SoundBuffer buffer) {
        this.staticBuffer = buffer;
        buffer.getAlBuffer().ifPresent(id -> AL10.alSourcei(this.source, AL10.AL_BUFFER, id));
    }

    public void attachBufferStream(AudioStream stream) {
        this.stream = stream;
        this.firstStreamedBytes = null;
        AudioFormat format = stream.getFormat();
        // One second of audio per queued buffer.
        this.streamingBufferSize = Math.max(1, (int) (format.getSampleSizeInBits() / 8 * format.getChannels() * format.getSampleRate()));
        pumpBuffers(QUEUED_BUFFER_COUNT);
    }

    private void pumpBuffers(int count) {
        if (this.stream == null) {
            return;
        }
        try {
            for (int index = 0; index < count; index++) {
                ByteBuffer data = this.stream.read(this.streamingBufferSize);
                if (data == null || !data.hasRemaining()) {
                    return;
                }
                // The first non-empty chunk is copied through a duplicate, so the bytes queued to
                // OpenAL keep their position; Minecraft's Channel records nothing like this.
                if (this.firstStreamedBytes == null) {
                    this.firstStreamedBytes = new byte[data.remaining()];
                    data.duplicate().get(this.firstStreamedBytes);
                }
                new SoundBuffer(data, this.stream.getFormat()).releaseAlBuffer()
                        .ifPresent(id -> AL10.alSourceQueueBuffers(this.source, new int[] {id}));
            }
        } catch (IOException exception) {
            LOGGER.error("Failed to read from audio stream", exception);
        }
    }

    public void updateStream() {
        if (this.stream != null) {
            pumpBuffers(removeProcessedBuffers());
        }
    }

    private int removeProcessedBuffers() {
        int processed = AL10.alGetSourcei(this.source, AL10.AL_BUFFERS_PROCESSED);
        if (processed > 0) {
            int[] buffers = new int[processed];
            AL10.alSourceUnqueueBuffers(this.source, buffers);
            AL10.alDeleteBuffers(buffers);
        }
        return processed;
    }

    /**
     * Minecraft's Channel has none of these read-back accessors; they expose what the stub
     * recorded.
     */
    public AudioStream stream() {
        return this.stream;
    }

    /** The first PCM bytes the attached stream gave, or null. */
    public byte[] firstStreamedBytes() {
        return this.firstStreamedBytes;
    }

    public SoundBuffer staticBuffer() {
        return this.staticBuffer;
    }

    public Vec3 position() {
        return this.position;
    }

    public float volume() {
        return this.volume;
    }

    public float pitch() {
        return this.pitch;
    }

    public boolean looping() {
        return this.looping;
    }

    public boolean relative() {
        return this.relative;
    }

    /** 0 when attenuation is off. */
    public float attenuationDistance() {
        return this.attenuationDistance;
    }
}
