// Stand-in for Minecraft's SoundManager: reads every namespace's sounds.json and fronts the sound engine.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.audio.ListenerTransform;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

public class SoundManager {
    public static final Sound EMPTY_SOUND = new Sound(ResourceLocation.withDefaultNamespace("empty"), 1.0F, 1.0F, 1, false, 16);
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final SoundEngine soundEngine;

    /** Reads the sound definitions from the class path and starts the engine (the game does both on its first resource reload). */
    public SoundManager(Options options) {
        ResourceManager resources = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
        this.soundEngine = new SoundEngine(this, options, resources);
        loadDefinitions(resources);
        this.soundEngine.reload();
    }

    private void loadDefinitions(ResourceManager resources) {
        for (String namespace : resources.getNamespaces()) {
            if (!ResourceLocation.isValidNamespace(namespace)) {
                continue;
            }
            for (Resource resource : resources.getResourceStack(ResourceLocation.fromNamespaceAndPath(namespace, "sounds.json"))) {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                        register(namespace, entry.getKey(), entry.getValue().getAsJsonObject());
                    }
                } catch (Exception exception) {
                    LOGGER.warn("Invalid {}:sounds.json in {}", namespace, resource.sourcePackId(), exception);
                }
            }
        }
    }

    private void register(String namespace, String event, JsonObject definition) {
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(namespace, event);
        WeighedSoundEvents events = this.registry.get(location);
        if (events == null || definition.has("replace") && definition.get("replace").getAsBoolean()) {
            events = new WeighedSoundEvents();
            this.registry.put(location, events);
        }
        if (!definition.has("sounds")) {
            return;
        }
        // Unlike the game, this stub ignores the subtitle and preload keys and does not check that
        // a named sound file exists before adding it to the event.
        for (JsonElement element : definition.getAsJsonArray("sounds")) {
            if (element.isJsonPrimitive()) {
                events.addSound(new Sound(fileLocation(namespace, element.getAsString()), 1.0F, 1.0F, 1, false, 16));
                continue;
            }
            JsonObject sound = element.getAsJsonObject();
            if (sound.has("type") && !"file".equals(sound.get("type").getAsString())) {
                LOGGER.warn("Sound event {} refers to another event; only files are played", location);
                continue;
            }
            events.addSound(new Sound(
                    fileLocation(namespace, sound.get("name").getAsString()),
                    sound.has("volume") ? sound.get("volume").getAsFloat() : 1.0F,
                    sound.has("pitch") ? sound.get("pitch").getAsFloat() : 1.0F,
                    sound.has("weight") ? sound.get("weight").getAsInt() : 1,
                    sound.has("stream") && sound.get("stream").getAsBoolean(),
                    sound.has("attenuation_distance") ? sound.get("attenuation_distance").getAsInt() : 16));
        }
    }

    private static ResourceLocation fileLocation(String namespace, String name) {
        // Here a name without a namespace takes the namespace of the sounds.json it came from; the
        // game parses it on its own, so such a name falls to the default minecraft namespace.
        return name.contains(":") ? ResourceLocation.parse(name) : ResourceLocation.fromNamespaceAndPath(namespace, name);
    }

    public WeighedSoundEvents getSoundEvent(ResourceLocation location) {
        return this.registry.get(location);
    }

    public Collection<ResourceLocation> getAvailableSounds() {
        return this.registry.keySet();
    }

    public void play(SoundInstance sound) {
        this.soundEngine.play(sound);
    }

    public void playDelayed(SoundInstance sound, int delay) {
        this.soundEngine.playDelayed(sound, delay);
    }

    public void stop(SoundInstance sound) {
        this.soundEngine.stop(sound);
    }

    public void stop() {
        this.soundEngine.stopAll();
    }

    public boolean isActive(SoundInstance sound) {
        return this.soundEngine.isActive(sound);
    }

    public void tick(boolean isGamePaused) {
        this.soundEngine.tick(isGamePaused);
    }

    public void pause() {
        this.soundEngine.pause();
    }

    public void resume() {
        this.soundEngine.resume();
    }

    public void destroy() {
        this.soundEngine.destroy();
    }

    public void updateSource(Camera camera) {
        this.soundEngine.updateSource(camera);
    }

    public ListenerTransform getListenerTransform() {
        return this.soundEngine.getListenerTransform();
    }

    public void addListener(SoundEventListener listener) {
        this.soundEngine.addEventListener(listener);
    }

    public void removeListener(SoundEventListener listener) {
        this.soundEngine.removeEventListener(listener);
    }

    /** Every instance that got a channel, oldest first. */
    public List<SoundInstance> playedSounds() {
        return this.soundEngine.playedSounds();
    }
}
