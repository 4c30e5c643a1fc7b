// Stand-in for Minecraft's Library: opens an OpenAL Soft device and context through LWJGL and hands out sources from two pools.
package com.mojang.blaze3d.audio;

import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALC11;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.openal.SOFTHRTF;
import org.lwjgl.openal.SOFTLoopback;
import org.lwjgl.system.MemoryStack;
import org.slf4j.Logger;

public class Library {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int HEADLESS_RATE = 44_100;
    private static final int HEADLESS_CHUNK = 882;
    /** Loopback devices opened because no output device exists; a thread renders them into nothing. */
    private static final Set<Long> HEADLESS_DEVICES = ConcurrentHashMap.newKeySet();

    private long currentDevice;
    private long context;
    private boolean headless;
    private volatile Thread headlessRenderer;
    private Pool.Counting staticChannels = new Pool.Counting(0);
    private Pool.Counting streamingChannels = new Pool.Counting(0);
    private final Listener listener = new Listener();

    public void init(String deviceSpecifier, boolean enableHrtf) {
        this.currentDevice = openDeviceOrFallback(deviceSpecifier);
        this.headless = HEADLESS_DEVICES.contains(this.currentDevice);
        ALCCapabilities capabilities = ALC.createCapabilities(this.currentDevice);
        if (!capabilities.OpenALC11) {
            throw new IllegalStateException("OpenAL 1.1 not supported");
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer attributes = createAttributes(stack, capabilities.ALC_SOFT_HRTF && enableHrtf);
            this.context = ALC10.alcCreateContext(this.currentDevice, attributes);
        }
        if (this.context == 0L || !ALC10.alcMakeContextCurrent(this.context)) {
            throw new IllegalStateException("Unable to create an OpenAL context");
        }
        AL.createCapabilities(capabilities);
        AL10.alDistanceModel(AL11.AL_LINEAR_DISTANCE_CLAMPED);
        int sources = monoSources();
        int streaming = Math.max(2, Math.min(8, (int) Math.sqrt(sources)));
        this.staticChannels = new Pool.Counting(Math.max(8, Math.min(255, sources - streaming)));
        this.streamingChannels = new Pool.Counting(streaming);
        if (this.headless) {
            startHeadlessRenderer(this.currentDevice);
        }
    }

    private IntBuffer createAttributes(MemoryStack stack, boolean hrtf) {
        IntBuffer attributes = stack.callocInt(9);
        // Only a loopback context is given channels, sample type and frequency here, so init must
        // set headless before calling this; Minecraft's Library never opens a loopback device.
        if (this.headless) {
            attributes.put(SOFTLoopback.ALC_FORMAT_CHANNELS_SOFT).put(SOFTLoopback.ALC_STEREO_SOFT)
                    .put(SOFTLoopback.ALC_FORMAT_TYPE_SOFT).put(SOFTLoopback.ALC_SHORT_SOFT)
                    .put(ALC10.ALC_FREQUENCY).put(HEADLESS_RATE);
        }
        if (hrtf) {
            attributes.put(SOFTHRTF.ALC_HRTF_SOFT).put(ALC10.ALC_TRUE);
        }
        return attributes.put(0).flip();
    }

    private int monoSources() {
        int size = ALC10.alcGetInteger(this.currentDevice, ALC10.ALC_ATTRIBUTES_SIZE);
        if (size > 0) {
            int[] attributes = new int[size];
            ALC10.alcGetIntegerv(this.currentDevice, ALC10.ALC_ALL_ATTRIBUTES, attributes);
            for (int index = 0; index + 1 < size; index += 2) {
                if (attributes[index] == ALC11.ALC_MONO_SOURCES) {
                    return attributes[index + 1];
                }
            }
        }
        return 30;
    }

    private static long openDeviceOrFallback(String deviceSpecifier) {
        OptionalLong device = OptionalLong.empty();
        if (deviceSpecifier != null) {
            device = tryOpenDevice(deviceSpecifier);
        }
        if (device.isEmpty()) {
            device = tryOpenDevice(null);
        }
        if (device.isEmpty()) {
            // If neither the named nor the default device opens, this falls back to a loopback
            // device, where Minecraft's Library throws at once.
            device = tryOpenHeadlessDevice();
        }
        if (device.isEmpty()) {
            throw new IllegalStateException("Failed to open OpenAL device");
        }
        return device.getAsLong();
    }

    private static OptionalLong tryOpenDevice(String deviceSpecifier) {
        long device = deviceSpecifier == null ? ALC10.alcOpenDevice((ByteBuffer) null) : ALC10.alcOpenDevice(deviceSpecifier);
        return device == 0L ? OptionalLong.empty() : OptionalLong.of(device);
    }

    /** Without a sound card, OpenAL Soft's loopback device stands in for the output. */
    private static OptionalLong tryOpenHeadlessDevice() {
        if (!ALC10.alcIsExtensionPresent(0L, "ALC_SOFT_loopback")) {
            return OptionalLong.empty();
        }
        long device = SOFTLoopback.alcLoopbackOpenDeviceSOFT((ByteBuffer) null);
        if (device == 0L) {
            return OptionalLong.empty();
        }
        LOGGER.info("No OpenAL output device; sound is mixed into a silent loopback device");
        HEADLESS_DEVICES.add(device);
        return OptionalLong.of(device);
    }

    /** Renders the headless device at real-time pace, so sources play and stop as they would on speakers. */
    private void startHeadlessRenderer(long device) {
        // The mix is rendered and discarded in 882-frame chunks, about 20 ms each at 44100 Hz, so
        // sources advance in real time; the loop ends once cleanup clears headlessRenderer.
        Thread thread = new Thread(() -> {
            short[] samples = new short[HEADLESS_CHUNK * 2];
            long chunkNanos = HEADLESS_CHUNK * 1_000_000_000L / HEADLESS_RATE;
            long next = System.nanoTime();
            while (this.headlessRenderer == Thread.currentThread()) {
                SOFTLoopback.alcRenderSamplesSOFT(device, samples, HEADLESS_CHUNK);
                next += chunkNanos;
                long wait = next - System.nanoTime();
                if (wait > 0L) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException exception) {
                        return;
                    }
                }
            }
        }, "Headless OpenAL renderer");
        thread.setDaemon(true);
        this.headlessRenderer = thread;
        thread.start();
    }

    public void cleanup() {
        this.staticChannels.cleanup();
        this.streamingChannels.cleanup();
        Thread renderer = this.headlessRenderer;
        this.headlessRenderer = null;
        if (renderer != null) {
            try {
                renderer.join(1000L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        ALC10.alcMakeContextCurrent(0L);
        ALC10.alcDestroyContext(this.context);
        if (this.currentDevice != 0L) {
            ALC10.alcCloseDevice(this.currentDevice);
            HEADLESS_DEVICES.remove(this.currentDevice);
        }
        this.currentDevice = 0L;
        this.context = 0L;
    }

    public Listener getListener() {
        return this.listener;
    }

    public Channel acquireChannel(Pool pool) {
        return (pool == Pool.STREAMING ? this.streamingChannels : this.staticChannels).acquire();
    }

    public void releaseChannel(Channel channel) {
        if (!this.staticChannels.release(channel) && !this.streamingChannels.release(channel)) {
            throw new IllegalStateException("Tried to release unknown channel");
        }
    }

    public enum Pool {
        STATIC,
        STREAMING;

        /** A pool of at most limit live sources. */
        static final class Counting {
            private final int limit;
            private final Set<Channel> activeChannels = Collections.newSetFromMap(new IdentityHashMap<>());

            Counting(int limit) {
                this.limit = limit;
            }

            synchronized Channel acquire() {
                if (this.activeChannels.size() >= this.limit) {
                    return null;
                }
                Channel channel = Channel.create();
                if (channel != null) {
                    this.activeChannels.add(channel);
                }
                return channel;
            }

            synchronized boolean release(Channel channel) {
                if (!this.activeChannels.remove(channel)) {
                    return false;
                }
                channel.destroy();
                return true;
            }

            synchronized void cleanup() {
                this.activeChannels.forEach(Channel::destroy);
                this.activeChannels.clear();
            }
        }
    }
}
