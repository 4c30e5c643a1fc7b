package com.melmetec.filmcraft.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

/**
 * Streams the process stdout as raw stereo 16-bit PCM at 44.1 kHz. A reader
 * thread fills a bounded queue of chunks from the process, while the audio
 * thread consumes them; waiters are notified through a shared signal as
 * chunks arrive.
 */
final class ProcessPcmAudioStream implements AudioStream {
    /**
     * 44100 bytes are 11025 stereo 16-bit frames, which is 0.25 s at 44.1 kHz. Twelve buffered
     * chunks hold 3 s.
     */
    private static final int AUDIO_CHUNK_BYTES = 44100;
    private static final int BUFFERED_CHUNKS = 12;
    /**
     * Signed 16-bit, 2 channels, 4-byte frames, little-endian.
     */
    private static final AudioFormat FORMAT = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44_100.0F, 16, 2, 4,
            44_100.0F, false);

    private final Process process;
    private final InputStream input;
    private final ReadableByteChannel channel;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final ArrayBlockingQueue<ByteBuffer> ready = new ArrayBlockingQueue<>(BUFFERED_CHUNKS);
    private final ArrayBlockingQueue<ByteBuffer> free = new ArrayBlockingQueue<>(BUFFERED_CHUNKS + 1);
    private final Object readySignal = new Object();
    private final ByteBuffer silence = ByteBuffer.allocateDirect(AUDIO_CHUNK_BYTES);
    private volatile boolean finished;
    private ByteBuffer previouslyReturned;
    private ByteBuffer mixerBuffer;

    ProcessPcmAudioStream(Process process) {
        this.process = process;
        this.input = process.getInputStream();
        this.channel = Channels.newChannel(this.input);
        Thread reader = new Thread(this::bufferAudio, "Frame by Frame URL audio buffer");
        reader.setDaemon(true);
        reader.setPriority(Thread.NORM_PRIORITY - 1);
        reader.start();
    }

    @Override
    public AudioFormat getFormat() {
        return FORMAT;
    }

    @Override
    public ByteBuffer read(int requestedBytes) throws IOException {
        if (this.closed.get()) {
            return null;
        }
        // The previous chunk is recycled only on the next call, so the caller may use it until
        // then.
        recycle(this.previouslyReturned);
        this.previouslyReturned = null;
        ByteBuffer buffered = this.ready.poll();
        if (buffered != null) {
            this.previouslyReturned = buffered;
            return buffered;
        }
        // Returning null here, with nothing left and the reader done, ends the stream.
        if (this.finished) {
            return null;
        }
        // On an underrun, return bounded silence rather than ending the stream.
        this.silence.position(0);
        // The silence buffer is all zeros and holds at most one chunk. A request of zero or fewer
        // bytes yields null.
        this.silence.limit(Math.min(AUDIO_CHUNK_BYTES, Math.max(0, requestedBytes)));
        return this.silence.hasRemaining() ? this.silence : null;
    }

    /**
     * Waits until at least the given number of chunks are buffered, the
     * stream ends or closes, or the timeout passes.
     */
    boolean awaitPrebuffer(int chunks, long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (this.readySignal) {
            // The loop re-checks after every wake-up and shortens the wait to the remaining time
            // until the deadline.
            while (!this.closed.get() && this.ready.size() < chunks && !this.finished) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0L) {
                    break;
                }
                TimeUnit.NANOSECONDS.timedWait(this.readySignal, remaining);
            }
        }
        // An ended stream with at least one chunk counts as ready even below the requested count.
        return this.ready.size() >= chunks || (this.finished && !this.ready.isEmpty());
    }

    /**
     * Mixes the buffered PCM stream into the given interleaved stereo buffer,
     * scaled by the gain and clamped to the 16-bit range.
     */
    void mixInto(short[] output, int frames, float gain) {
        if (this.closed.get() || gain <= 0.0F) {
            return;
        }
        // Output is interleaved, so it holds length / 2 stereo frames.
        int count = Math.min(frames, output.length / 2);
        for (int frame = 0; frame < count; frame++) {
            if (!ensureMixerFrame()) {
                return;
            }
            int left = this.mixerBuffer.getShort();
            int right = this.mixerBuffer.getShort();
            int index = frame * 2;
            // Sums are formed in int and clamped, so 30000 + 10000 gives 32767 rather than
            // wrapping.
            output[index] = clamp(output[index] + Math.round(left * gain));
            output[index + 1] = clamp(output[index + 1] + Math.round(right * gain));
        }
    }

    private boolean ensureMixerFrame() {
        // Fewer than 4 bytes left cannot form a stereo frame, so that chunk is recycled and the
        // next one taken.
        while (this.mixerBuffer == null || this.mixerBuffer.remaining() < 4) {
            recycle(this.mixerBuffer);
            this.mixerBuffer = this.ready.poll();
            if (this.mixerBuffer == null) {
                return false;
            }
            // Buffers default to big-endian; the PCM samples are little-endian.
            this.mixerBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        return true;
    }

    private static short clamp(int sample) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
    }

    private void bufferAudio() {
        try {
            while (!this.closed.get()) {
                ByteBuffer buffer = this.free.poll();
                if (buffer == null) {
                    buffer = ByteBuffer.allocateDirect(AUDIO_CHUNK_BYTES);
                }
                buffer.clear();
                boolean hasData = false;
                try {
                    // Single reads may return far less than the chunk size;
                    // keep reading until the chunk is full or the stream ends.
                    while (buffer.hasRemaining() && !this.closed.get()) {
                        int count = this.channel.read(buffer);
                        if (count < 0) {
                            break;
                        }
                        if (count == 0) {
                            Thread.onSpinWait();
                            continue;
                        }
                        hasData = true;
                    }
                } catch (IOException exception) {
                    recycle(buffer);
                    // A read failure after closing or after the process has
                    // exited is normal shutdown.
                    if (this.closed.get() || !this.process.isAlive()) {
                        return;
                    }
                    throw exception;
                }
                // A read that reaches end of stream with no bytes ends the reader without queuing
                // an empty chunk.
                if (!hasData) {
                    recycle(buffer);
                    return;
                }
                buffer.flip();
                boolean shortChunk = buffer.limit() < AUDIO_CHUNK_BYTES;
                // The timed offer lets close be noticed while the queue stays full.
                while (!this.closed.get() && !this.ready.offer(buffer, 50, TimeUnit.MILLISECONDS)) {
                    // Wait for the consumer to make room.
                }
                if (this.closed.get()) {
                    recycle(buffer);
                }
                synchronized (this.readySignal) {
                    this.readySignal.notifyAll();
                }
                // A short chunk from a dead process is the end of its output.
                if (shortChunk && !this.process.isAlive()) {
                    return;
                }
            }
        } catch (IOException exception) {
            // The process ended or the stream was closed.
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } finally {
            // Setting finished in finally means read and awaitPrebuffer see the end even after a
            // failure.
            this.finished = true;
            synchronized (this.readySignal) {
                this.readySignal.notifyAll();
            }
            try {
                this.input.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void recycle(ByteBuffer buffer) {
        // The shared silence buffer never enters the pool.
        if (buffer == null || buffer == this.silence) {
            return;
        }
        buffer.clear();
        this.free.offer(buffer);
    }

    @Override
    public void close() throws IOException {
        // Only the first close acts. Killing the process ends its output, so the reader's blocking
        // read returns, and the notify wakes awaitPrebuffer.
        if (!this.closed.compareAndSet(false, true)) {
            return;
        }
        this.process.destroyForcibly();
        synchronized (this.readySignal) {
            this.readySignal.notifyAll();
        }
    }
}
