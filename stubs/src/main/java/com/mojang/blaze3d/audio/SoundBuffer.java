// Stand-in for Minecraft's SoundBuffer: PCM data uploaded into an OpenAL buffer on first use.
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;
import java.util.OptionalInt;

import javax.sound.sampled.AudioFormat;

import org.lwjgl.openal.AL10;

public class SoundBuffer {
    private ByteBuffer data;
    private final AudioFormat format;
    private boolean hasAlBuffer;
    private int alBuffer;

    public SoundBuffer(ByteBuffer data, AudioFormat format) {
        this.data = data;
        this.format = format;
    }

    OptionalInt getAlBuffer() {
        if (!this.hasAlBuffer) {
            if (this.data == null) {
                return OptionalInt.empty();
            }
            int alFormat = alFormat(this.format);
            // An unsupported channel count or sample size gives an empty result here, where
            // Minecraft throws IllegalArgumentException.
            if (alFormat == 0) {
                return OptionalInt.empty();
            }
            ByteBuffer direct = this.data;
            if (!direct.isDirect()) {
                direct = ByteBuffer.allocateDirect(this.data.remaining()).put(this.data.duplicate()).flip();
            }
            AL10.alGetError();
            int buffer = AL10.alGenBuffers();
            AL10.alBufferData(buffer, alFormat, direct, (int) this.format.getSampleRate());
            if (AL10.alGetError() != AL10.AL_NO_ERROR) {
                AL10.alDeleteBuffers(buffer);
                return OptionalInt.empty();
            }
            this.alBuffer = buffer;
            this.hasAlBuffer = true;
            this.data = null;
        }
        return OptionalInt.of(this.alBuffer);
    }

    public void discardAlBuffer() {
        if (this.hasAlBuffer) {
            AL10.alDeleteBuffers(this.alBuffer);
        }
        this.hasAlBuffer = false;
    }

    /** Hands the OpenAL buffer to the caller, which then owns it. */
    public OptionalInt releaseAlBuffer() {
        OptionalInt buffer = getAlBuffer();
        this.hasAlBuffer = false;
        return buffer;
    }

    private static int alFormat(AudioFormat format) {
        int channels = format.getChannels();
        int bits = format.getSampleSizeInBits();
        if (channels == 1) {
            return bits == 8 ? AL10.AL_FORMAT_MONO8 : bits == 16 ? AL10.AL_FORMAT_MONO16 : 0;
        }
        if (channels == 2) {
            return bits == 8 ? AL10.AL_FORMAT_STEREO8 : bits == 16 ? AL10.AL_FORMAT_STEREO16 : 0;
        }
        return 0;
    }
}
