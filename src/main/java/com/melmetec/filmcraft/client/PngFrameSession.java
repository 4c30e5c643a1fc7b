package com.melmetec.filmcraft.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

import net.minecraft.Util;

/**
 * Streams captured screen frames into one GIF clip on a background thread, so
 * encoding cannot stall the render thread. Each clip is created as a pending
 * reservation before encoding starts; the finished GIF then replaces the
 * temporary file.
 *
 * The render thread queues frames; a dedicated encoder thread drains the
 * queue and writes each frame with a delay derived from the frame rate.
 * When the bounded queue is full, repeated frames are folded into the last
 * queued frame, so memory stays bounded regardless of clip duration.
 */
final class PngFrameSession {
    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger();
    private static final AtomicBoolean ENCODER_WARMED = new AtomicBoolean();
    private static final int FRAME_QUEUE_CAPACITY = 16;

    private final Path reelFolder;
    private final Path clipsFolder;
    private final Path clipFile;
    private final Path clipReservation;
    private final int clipNumber;
    private final int framesPerSecond;
    private final Path temporaryClip;
    // Bounded hand-off between the render thread and the encoder
    private final ArrayBlockingQueue<FrameTask> frameQueue = new ArrayBlockingQueue<>(FRAME_QUEUE_CAPACITY);
    /**
     * Two more slots than the frame queue. When the pool is full, offer simply drops the extra
     * image.
     */
    private final ArrayBlockingQueue<BufferedImage> imagePool = new ArrayBlockingQueue<>(FRAME_QUEUE_CAPACITY + 2);
    private final CompletableFuture<Void> encoderFinished = new CompletableFuture<>();
    private final GifSequenceWriter gifWriter;

    private FrameTask tail;
    private volatile boolean finishRequested;
    private volatile boolean cancelled;
    private int submittedFrames;

    PngFrameSession(Path reelFolder, int framesPerSecond, boolean color) throws IOException {
        this.reelFolder = reelFolder;
        this.clipsFolder = RecordingStorage.recordedClipsFolder(reelFolder);
        this.framesPerSecond = Math.max(1, framesPerSecond);
        this.clipNumber = RecordingStorage.nextClipNumber(reelFolder);
        this.clipFile = this.clipsFolder.resolve(this.clipNumber + ".gif");
        this.clipReservation = this.clipsFolder.resolve(this.clipNumber + ".gif.pending");
        this.temporaryClip = this.clipsFolder.resolve("." + this.clipFile.getFileName() + ".tmp");

        // Creating the reservation fails if the file already exists, so two sessions can never
        // claim the same clip number. It is created before the GIF writer so that a failed open
        // can remove it again.
        Files.createFile(this.clipReservation);
        try {
            Files.deleteIfExists(this.temporaryClip);
            this.gifWriter = GifSequenceWriter.open(this.temporaryClip.toFile(),
                    Math.max(1, 1000 / this.framesPerSecond), true);
        } catch (IOException exception) {
            Files.deleteIfExists(this.clipReservation);
            throw exception;
        }

        Thread encoder = new Thread(this::encodeFrames, "Frame-by-Frame-Clip-" + THREAD_NUMBER.incrementAndGet());
        encoder.setDaemon(true);
        encoder.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
        encoder.start();
    }

    /**
     * Looks up a GIF image writer once in the background, so its one-time
     * initialization does not delay the first recording.
     */
    static void warmUpEncoder() {
        if (!ENCODER_WARMED.compareAndSet(false, true)) {
            return;
        }
        CompletableFuture.runAsync(() -> {
            Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix("gif");
            if (writers.hasNext()) {
                writers.next().dispose();
            }
        }, Util.ioPool());
    }

    int clipNumber() {
        return this.clipNumber;
    }

    /**
     * Queues a screen frame once. The image is handed over to this session;
     * callers must not modify it afterwards.
     */
    synchronized void submit(BufferedImage screenFrame) throws IOException {
        submit(screenFrame, 1);
    }

    /** Returns a reusable capture target owned by this clip. */
    BufferedImage acquireImage() {
        BufferedImage image = this.imagePool.poll();
        // An empty pool yields a fresh 400x320 RGB image.
        return image != null ? image : new BufferedImage(400, 320, BufferedImage.TYPE_INT_RGB);
    }

    /** Returns an image to this clip's bounded pool. */
    void releaseImage(BufferedImage image) {
        if (image != null) {
            this.imagePool.offer(image);
        }
    }

    /**
     * Queues an image for a number of consecutive frames. If the bounded
     * encoder queue is full, the repetitions are added to the last queued
     * frame and the image is returned to the pool.
     */
    synchronized void submit(BufferedImage screenFrame, int repetitions) throws IOException {
        if (this.cancelled || this.finishRequested || repetitions <= 0) {
            return;
        }
        // A failed encoder is reported on the next submit rather than on finish.
        if (this.encoderFinished.isCompletedExceptionally()) {
            // Rethrows the encoder's failure.
            awaitEncoder();
        }
        // This counts repetitions, including those folded into the tail, not images.
        this.submittedFrames += repetitions;
        FrameTask next = new FrameTask(screenFrame, repetitions);
        // Only the newest task stays unsealed, because only it can still receive folded
        // repetitions. Sealing the previous tail lets the encoder, blocked in awaitSealed, write
        // it.
        if (this.frameQueue.offer(next)) {
            if (this.tail != null) {
                this.tail.seal();
            }
            this.tail = next;
        } else if (this.tail != null) {
            this.tail.addRepetitions(repetitions);
            releaseImage(screenFrame);
        } else {
            throw new IOException("The video frame encoder stopped unexpectedly");
        }
    }

    /**
     * Waits for the encoder to finish writing, then moves the temporary clip
     * into place and removes the pending reservation.
     */
    Path finish() throws IOException {
        synchronized (this) {
            if (this.submittedFrames <= 0) {
                cancel();
                throw new IOException("No PNG frames were recorded");
            }
            // Once this is set, later submits are ignored. Sealing the tail lets the encoder write
            // the last frame instead of waiting forever.
            this.finishRequested = true;
            if (this.tail != null) {
                this.tail.seal();
            }
        }
        try {
            awaitEncoder();
            // The encoder has closed the writer before completing, so the temporary file is
            // complete here.
            moveReplace(this.temporaryClip, this.clipFile);
            Files.deleteIfExists(this.clipReservation);
        } catch (IOException exception) {
            Files.deleteIfExists(this.temporaryClip);
            Files.deleteIfExists(this.clipReservation);
            throw exception;
        }
        return this.clipFile;
    }

    /** Aborts asynchronously and releases this recording's temporary storage. */
    synchronized void cancel() {
        // The flags stop submit and the encoder loop. Sealing the tail wakes an encoder waiting on
        // it, which then sees cancelled and drops the frame.
        this.cancelled = true;
        this.finishRequested = true;
        FrameTask discarded;
        while ((discarded = this.frameQueue.poll()) != null) {
            releaseImage(discarded.image());
        }
        if (this.tail != null) {
            this.tail.seal();
        }
        // If the encoder has already stopped, this runs immediately on the calling thread.
        this.encoderFinished.whenComplete((unused, throwable) -> {
            // Runs only after the encoder has stopped, so no frame write can
            // still be using the temporary file.
            try {
                Files.deleteIfExists(this.temporaryClip);
                Files.deleteIfExists(this.clipReservation);
            } catch (IOException ignored) {
            }
            RecordingStorage.removeFolderIfUnrecorded(this.reelFolder);
        });
    }

    private void encodeFrames() {
        try (GifSequenceWriter writer = this.gifWriter) {
            int outputIndex = 0;
            while (!this.cancelled) {
                // The timed poll lets the loop notice cancel or finish when no frames arrive. It
                // exits on an empty queue only after finish, so every frame queued before finish
                // is written.
                FrameTask task = this.frameQueue.poll(100, TimeUnit.MILLISECONDS);
                if (task == null) {
                    if (this.finishRequested) {
                        break;
                    }
                    continue;
                }
                // Repetitions can still grow until the task is sealed, so the count is read only
                // after sealing.
                int repetitions = task.awaitSealed();
                if (this.cancelled) {
                    releaseImage(task.image());
                    break;
                }
                try {
                    for (int repetition = 0; repetition < repetitions; repetition++) {
                        // Round each frame's start and end to centiseconds so delays add up exactly.
                        int start = (int) Math.round(outputIndex * 100.0D / this.framesPerSecond);
                        // At 60 fps, frame 0 spans 0 to round(1.67) = 2 cs and frame 1 spans 2 to
                        // round(3.33) = 3 cs. That gives 20 ms then 10 ms, and 60 frames sum to
                        // exactly 100 cs.
                        int end = (int) Math.round((outputIndex + 1) * 100.0D / this.framesPerSecond);
                        this.gifWriter.writeFrame(task.image(),
                                Math.max(1, end - start) * 10);
                        ++outputIndex;
                    }
                } finally {
                    releaseImage(task.image());
                }
            }
        } catch (Throwable throwable) {
            // Any failure must complete the future, or finish would wait on join forever. The
            // writer is already closed by try-with-resources.
            this.encoderFinished.completeExceptionally(throwable);
            return;
        }
        this.encoderFinished.complete(null);
    }

    private void awaitEncoder() throws IOException {
        try {
            this.encoderFinished.join();
        } catch (CompletionException exception) {
            Throwable cause = exception.getCause();
            // IOExceptions pass through unchanged; anything else is wrapped.
            throw cause instanceof IOException ioException ? ioException
                    : new IOException("Video frame encoding failed", cause);
        }
    }

    private static void moveReplace(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            // If the file system cannot move atomically, a plain replacing move is used instead.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The monitor guards repetitions and sealed between the render thread and the encoder.
     */
    private static final class FrameTask {
        private final BufferedImage image;
        private int repetitions;
        private boolean sealed;

        private FrameTask(BufferedImage image, int repetitions) {
            this.image = image;
            this.repetitions = repetitions;
        }

        private BufferedImage image() {
            return this.image;
        }

        private synchronized void addRepetitions(int additional) {
            this.repetitions += additional;
        }

        private synchronized void seal() {
            this.sealed = true;
            this.notifyAll();
        }

        private synchronized int awaitSealed() throws InterruptedException {
            while (!this.sealed) {
                this.wait();
            }
            return this.repetitions;
        }
    }
}
