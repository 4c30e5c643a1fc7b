// Stand-in for Minecraft's SoundEngine: plays sound instances on OpenAL channels, ticks them, and keeps a record of what it played.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import com.mojang.blaze3d.audio.Listener;
import com.mojang.blaze3d.audio.ListenerTransform;
import com.mojang.blaze3d.audio.SoundBuffer;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Camera;
import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public class SoundEngine {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final SoundManager soundManager;
    private final Options options;
    private final ResourceProvider resources;
    private volatile boolean loaded;
    private final Library library = new Library();
    private final Listener listener = this.library.getListener();
    private final Object lock = new Object();
    // Channel commands run at once on the calling thread, one at a time.
    private final ChannelAccess channelAccess = new ChannelAccess(this.library, task -> {
        synchronized (this.lock) {
            task.run();
        }
    });
    private int tickCount;
    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new ConcurrentHashMap<>();
    private final List<TickableSoundInstance> tickingSounds = new ArrayList<>();
    private final Map<SoundInstance, Integer> queuedSounds = new ConcurrentHashMap<>();
    private final List<SoundEventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<SoundInstance> played = new CopyOnWriteArrayList<>();
    private final Map<ResourceLocation, SoundBuffer> buffers = new HashMap<>();
    private final Set<ResourceLocation> warnedUnknown = new HashSet<>();

    public SoundEngine(SoundManager soundManager, Options options, ResourceProvider resources) {
        this.soundManager = soundManager;
        this.options = options;
        this.resources = resources;
    }

    /** Opens the OpenAL device; on failure sound stays off, as in the game. */
    public synchronized void reload() {
        if (this.loaded) {
            destroy();
        }
        try {
            // This stub always opens the default device with directional audio off and ignores the
            // options; the game passes the sound device and the directional-audio setting chosen
            // in its options.
            this.library.init(null, false);
            this.listener.setTransform(ListenerTransform.INITIAL);
            this.listener.setGain(this.options.getSoundSourceVolume(SoundSource.MASTER));
            this.loaded = true;
            LOGGER.info("Sound engine started");
        } catch (RuntimeException exception) {
            LOGGER.error("Error starting SoundSystem. Turning off sounds & music", exception);
        }
    }

    public synchronized void destroy() {
        if (this.loaded) {
            stopAll();
            this.channelAccess.clear();
            synchronized (this.lock) {
                this.buffers.values().forEach(SoundBuffer::discardAlBuffer);
                this.buffers.clear();
                this.library.cleanup();
            }
            this.loaded = false;
        }
    }

    private float getVolume(SoundSource source) {
        return source == null || source == SoundSource.MASTER ? 1.0F : this.options.getSoundSourceVolume(source);
    }

    private float calculateVolume(SoundInstance sound) {
        return Math.max(0.0F, Math.min(1.0F, sound.getVolume() * getVolume(sound.getSource())));
    }

    private static float calculatePitch(SoundInstance sound) {
        return Math.max(0.5F, Math.min(2.0F, sound.getPitch()));
    }

    public synchronized void play(SoundInstance sound) {
        if (!this.loaded || !sound.canPlaySound()) {
            return;
        }
        WeighedSoundEvents events = sound.resolve(this.soundManager);
        ResourceLocation location = sound.getLocation();
        if (events == null) {
            if (this.warnedUnknown.add(location)) {
                LOGGER.warn("Unable to play unknown soundEvent: {}", location);
            }
            return;
        }
        Sound file = sound.getSound();
        if (file == SoundManager.EMPTY_SOUND) {
            if (this.warnedUnknown.add(location)) {
                LOGGER.warn("Unable to play empty soundEvent: {}", location);
            }
            return;
        }
        float range = Math.max(sound.getVolume(), 1.0F) * file.getAttenuationDistance();
        float volume = calculateVolume(sound);
        float pitch = calculatePitch(sound);
        SoundInstance.Attenuation attenuation = sound.getAttenuation();
        boolean relative = sound.isRelative();
        if (volume == 0.0F && !sound.canStartSilent()) {
            return;
        }
        float heardRange = !relative && attenuation != SoundInstance.Attenuation.NONE ? range : Float.POSITIVE_INFINITY;
        for (SoundEventListener listener : this.listeners) {
            listener.onPlaySound(sound, events, heardRange);
        }
        if (this.listener.getGain() <= 0.0F) {
            return;
        }
        boolean stream = file.shouldStream();
        boolean looping = sound.isLooping() && sound.getDelay() == 0 && !stream;
        ChannelAccess.ChannelHandle handle = this.channelAccess.createHandle(stream ? Library.Pool.STREAMING : Library.Pool.STATIC).join();
        if (handle == null) {
            LOGGER.warn("Failed to create new sound handle");
            return;
        }
        this.played.add(sound);
        this.instanceToChannel.put(sound, handle);
        Vec3 position = new Vec3(sound.getX(), sound.getY(), sound.getZ());
        handle.execute(channel -> {
            channel.setPitch(pitch);
            channel.setVolume(volume);
            if (attenuation == SoundInstance.Attenuation.LINEAR) {
                channel.linearAttenuation(range);
            } else {
                channel.disableAttenuation();
            }
            channel.setLooping(looping);
            channel.setSelfPosition(position);
            channel.setRelative(relative);
        });
        if (stream) {
            try {
                JOrbisAudioStream audio = new JOrbisAudioStream(this.resources.open(file.getPath()));
                handle.execute(channel -> {
                    channel.attachBufferStream(audio);
                    channel.play();
                });
            } catch (IOException exception) {
                LOGGER.warn("Failed to open sound stream {}", file.getPath(), exception);
                handle.execute(Channel::stop);
            }
        } else {
            SoundBuffer buffer = buffer(file.getPath());
            if (buffer != null) {
                handle.execute(channel -> {
                    channel.attachStaticBuffer(buffer);
                    channel.play();
                });
            } else {
                // A stopped channel is released on the next tick.
                handle.execute(Channel::stop);
            }
        }
        if (sound instanceof TickableSoundInstance tickable) {
            this.tickingSounds.add(tickable);
        }
    }

    /**
     * Decodes the whole file at once on the calling thread, under the channel lock, and caches a
     * failed load as null, so that path is not tried again until destroy; the game loads static
     * buffers asynchronously through its sound buffer library.
     */
    private SoundBuffer buffer(ResourceLocation path) {
        synchronized (this.lock) {
            if (!this.buffers.containsKey(path)) {
                SoundBuffer buffer = null;
                try (InputStream input = this.resources.open(path); JOrbisAudioStream audio = new JOrbisAudioStream(input)) {
                    buffer = new SoundBuffer(audio.readAll(), audio.getFormat());
                } catch (IOException exception) {
                    LOGGER.warn("Failed to load sound {}", path, exception);
                }
                this.buffers.put(path, buffer);
            }
            return this.buffers.get(path);
        }
    }

    public synchronized void playDelayed(SoundInstance sound, int delay) {
        this.queuedSounds.put(sound, this.tickCount + delay);
    }

    public synchronized void tick(boolean isGamePaused) {
        if (!this.loaded) {
            return;
        }
        if (!isGamePaused) {
            tickNonPaused();
        }
        this.channelAccess.scheduleTick();
    }

    private void tickNonPaused() {
        this.tickCount++;
        for (TickableSoundInstance sound : List.copyOf(this.tickingSounds)) {
            if (!sound.canPlaySound()) {
                stop(sound);
            }
            sound.tick();
            if (sound.isStopped()) {
                stop(sound);
                continue;
            }
            ChannelAccess.ChannelHandle handle = this.instanceToChannel.get(sound);
            if (handle != null) {
                float volume = calculateVolume(sound);
                float pitch = calculatePitch(sound);
                Vec3 position = new Vec3(sound.getX(), sound.getY(), sound.getZ());
                handle.execute(channel -> {
                    channel.setVolume(volume);
                    channel.setPitch(pitch);
                    channel.setSelfPosition(position);
                });
            }
        }
        Iterator<Map.Entry<SoundInstance, ChannelAccess.ChannelHandle>> entries = this.instanceToChannel.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<SoundInstance, ChannelAccess.ChannelHandle> entry = entries.next();
            SoundInstance sound = entry.getKey();
            // A finished instance is dropped here on the first tick its channel reports stopped,
            // so isActive turns false at once; the game keeps it for a short hold period of ticks
            // after it starts before removing it.
            if (entry.getValue().isStopped()) {
                entries.remove();
                if (sound instanceof TickableSoundInstance tickable) {
                    this.tickingSounds.remove(tickable);
                }
                // A looping sound with a delay plays again after the delay.
                if (sound.isLooping() && sound.getDelay() > 0
                        && !(sound instanceof TickableSoundInstance tickable && tickable.isStopped())) {
                    this.queuedSounds.put(sound, this.tickCount + sound.getDelay());
                }
            }
        }
        Iterator<Map.Entry<SoundInstance, Integer>> queued = this.queuedSounds.entrySet().iterator();
        List<SoundInstance> due = new ArrayList<>();
        while (queued.hasNext()) {
            Map.Entry<SoundInstance, Integer> entry = queued.next();
            if (this.tickCount >= entry.getValue()) {
                due.add(entry.getKey());
                queued.remove();
            }
        }
        due.forEach(this::play);
    }

    /** Not synchronized: sound event listeners ask this while holding their own locks. */
    public boolean isActive(SoundInstance sound) {
        return this.loaded && (this.instanceToChannel.containsKey(sound) || this.queuedSounds.containsKey(sound));
    }

    public synchronized void stop(SoundInstance sound) {
        if (this.loaded) {
            ChannelAccess.ChannelHandle handle = this.instanceToChannel.get(sound);
            if (handle != null) {
                handle.execute(Channel::stop);
            }
            this.queuedSounds.remove(sound);
        }
    }

    public synchronized void stopAll() {
        if (this.loaded) {
            this.instanceToChannel.values().forEach(handle -> handle.execute(Channel::stop));
            this.instanceToChannel.clear();
            this.channelAccess.clear();
            this.queuedSounds.clear();
            this.tickingSounds.clear();
        }
    }

    public void pause() {
        if (this.loaded) {
            this.channelAccess.executeOnChannels(channels -> channels.forEach(Channel::pause));
        }
    }

    public void resume() {
        if (this.loaded) {
            this.channelAccess.executeOnChannels(channels -> channels.forEach(Channel::unpause));
        }
    }

    /** Moves the listener to the camera: facing its look direction, with its up 90 degrees above. */
    public void updateSource(Camera camera) {
        if (this.loaded && camera.getEntity() != null) {
            ListenerTransform transform = new ListenerTransform(camera.getPosition(),
                    Vec3.directionFromRotation(camera.getXRot(), camera.getYRot()),
                    Vec3.directionFromRotation(camera.getXRot() - 90.0F, camera.getYRot()));
            synchronized (this.lock) {
                this.listener.setTransform(transform);
            }
        }
    }

    public ListenerTransform getListenerTransform() {
        return this.listener.getTransform();
    }

    public void addEventListener(SoundEventListener listener) {
        this.listeners.add(listener);
    }

    public void removeEventListener(SoundEventListener listener) {
        this.listeners.remove(listener);
    }

    /** Every instance that got a channel, oldest first. */
    public List<SoundInstance> playedSounds() {
        return List.copyOf(this.played);
    }
}
