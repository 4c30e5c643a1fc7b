/*
 * Turns decoded audio into a playable stream of signed 16-bit little-endian PCM. The constructor
 * builds the whole output buffer up front: it scales every sample by one gain derived from the
 * peak, and downmixes to mono unless stereo is requested and the source has two or more channels.
 * read then hands out that buffer, either forwards in byte chunks or backwards frame by frame.
 */
package com.melmetec.filmcraft.client;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

final class ByteArrayAudioStream implements AudioStream {
    enum Speaker {
        MONO,
        STEREO
    }

    private final byte[] pcm;
    private final AudioFormat format;
    private final boolean reverse;
    private final int frameSize;
    /**
     * In forward mode this is a byte offset into pcm. In reverse mode it is the index of the next
     * frame to emit, and it counts down to -1.
     */
    private int position;

    ByteArrayAudioStream(RecordedOggFlacDecoder.DecodedAudio audio, int startFrame, Speaker speaker) {
        this(audio, startFrame, speaker, false);
    }

    ByteArrayAudioStream(RecordedOggFlacDecoder.DecodedAudio audio, int startFrame, Speaker speaker, boolean reverse) {
        this.pcm = normalizedSpeaker(audio, speaker);
        // Sources with more than two channels contribute only their first two samples per frame,
        // both to the peak and to the output.
        int channels = speaker == Speaker.STEREO && audio.channels() >= 2 ? 2 : 1;
        this.format = new AudioFormat(audio.sampleRate(), 16, channels, true, false);
        this.frameSize = channels * 2;
        this.reverse = reverse;
        if (reverse) {
            int frameCount = pcm.length / frameSize;
            // Empty audio gives frameCount 0, so position becomes -1 and the first reverse read
            // returns null.
            this.position = Math.min(Math.max(0, startFrame), frameCount - 1);
        } else {
            this.position = Math.min(pcm.length, Math.max(0, startFrame) * frameSize);
            this.position -= this.position % frameSize;
        }
    }

    private static byte[] normalizedSpeaker(RecordedOggFlacDecoder.DecodedAudio audio, Speaker speaker) {
        byte[] source = audio.pcm();
        int sourceChannels = audio.channels();
        int frameCount = source.length / (sourceChannels * 2);
        boolean stereo = speaker == Speaker.STEREO && sourceChannels >= 2;
        // Starting at 1 keeps the gain division defined for silent or empty audio, which then gets
        // the 6x cap.
        int peak = 1;
        for (int frame = 0; frame < frameCount; frame++) {
            int index = frame * sourceChannels * 2;
            int left = sample(source, index);
            int right = sourceChannels == 1 ? left : sample(source, index + 2);
            int mono = sourceChannels == 1 ? left : (left + right) / 2;
            peak = stereo ? Math.max(peak, Math.max(Math.abs(left), Math.abs(right))) : Math.max(peak, Math.abs(mono));
        }
        // For example, a peak of 10000 gives a gain of 3.0, while a peak of 2000 would give 15 and
        // is capped at 6.0. normalize still clamps each result to the 16-bit range.
        double gain = Math.min(6.0, 30000.0 / peak);
        int outputChannels = stereo ? 2 : 1;
        byte[] normalized = new byte[frameCount * outputChannels * 2];
        for (int frame = 0; frame < frameCount; frame++) {
            int index = frame * sourceChannels * 2;
            int left = sample(source, index);
            int right = sourceChannels == 1 ? left : sample(source, index + 2);
            if (stereo) {
                write(normalized, frame * 4, normalize(left, gain));
                write(normalized, frame * 4 + 2, normalize(right, gain));
            } else {
                write(normalized, frame * 2, normalize(sourceChannels == 1 ? left : (left + right) / 2, gain));
            }
        }
        return normalized;
    }

    private static int normalize(int sample, double gain) {
        return Math.max(-32768, Math.min(32767, (int) Math.round(sample * gain)));
    }

    private static void write(byte[] pcm, int index, int sample) {
        pcm[index] = (byte) sample;
        pcm[index + 1] = (byte) (sample >>> 8);
    }

    private static int sample(byte[] pcm, int index) {
        // Reads two bytes low-first; the short cast sign-extends the result to a negative int
        // where needed.
        return (short) ((pcm[index] & 0xff) | (pcm[index + 1] << 8));
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public ByteBuffer read(int bufferSize) {
        if (reverse) {
            return readReverse(bufferSize);
        }
        // Returning null once the buffer is exhausted marks the end of the stream.
        int count = Math.min(Math.max(0, bufferSize), pcm.length - position);
        if (count <= 0) return null;
        ByteBuffer buffer = ByteBuffer.allocateDirect(count);
        buffer.put(pcm, position, count);
        position += count;
        return buffer.flip();
    }

    private ByteBuffer readReverse(int bufferSize) {
        // Requests are rounded down to whole frames. A bufferSize smaller than one frame (for
        // example 3 bytes in stereo) yields 0 frames and so returns null.
        int wanted = Math.max(0, bufferSize) / frameSize;
        int available = position + 1;
        int count = Math.min(wanted, available);
        if (count <= 0) return null;
        ByteBuffer buffer = ByteBuffer.allocateDirect(count * frameSize);
        for (int index = 0; index < count; index++) {
            // Each frame is copied intact, so the channel order inside a frame stays left-right
            // while the frames run backwards.
            buffer.put(pcm, position * frameSize, frameSize);
            position--;
        }
        return buffer.flip();
    }

    @Override
    public void close() {
    }
}
