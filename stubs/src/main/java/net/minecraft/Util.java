// Stand-in for Minecraft's Util: the shared I/O and background executors and the millisecond/nanosecond clocks.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(daemonThreads("IO-Worker-"));
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 7)), daemonThreads("Worker-Main-"));

    private Util() {
    }

    private static ThreadFactory daemonThreads(String prefix) {
        AtomicInteger count = new AtomicInteger(1);
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + count.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        };
    }

    public static ExecutorService ioPool() {
        return IO_POOL;
    }

    /**
     * Gives the same pool as ioPool() in this stub, while the game keeps non-critical I/O on a
     * pool of its own.
     */
    public static ExecutorService nonCriticalIoPool() {
        return IO_POOL;
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    public static long getMillis() {
        return getNanos() / 1000000L;
    }

    public static long getNanos() {
        return System.nanoTime();
    }

    public static long getEpochMillis() {
        return System.currentTimeMillis();
    }
}
