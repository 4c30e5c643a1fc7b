// Stand-in for Minecraft's Sound: one sound file of a sound event (sounds.json entry) with its volume, pitch and weight.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation location;
    private final float volume;
    private final float pitch;
    private final int weight;
    private final boolean stream;
    private final int attenuationDistance;

    public Sound(ResourceLocation location, float volume, float pitch, int weight, boolean stream, int attenuationDistance) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.stream = stream;
        this.attenuationDistance = attenuationDistance;
    }

    public ResourceLocation getLocation() {
        return this.location;
    }

    /** The file: "ns:name" lives at assets/ns/sounds/name.ogg. */
    public ResourceLocation getPath() {
        return ResourceLocation.fromNamespaceAndPath(this.location.getNamespace(), "sounds/" + this.location.getPath() + ".ogg");
    }

    /**
     * Minecraft's Sound holds volume and pitch as sampled values drawn with a random source, but
     * this stub keeps fixed floats.
     */
    public float getVolume() {
        return this.volume;
    }

    public float getPitch() {
        return this.pitch;
    }

    public int getWeight() {
        return this.weight;
    }

    public boolean shouldStream() {
        return this.stream;
    }

    public int getAttenuationDistance() {
        return this.attenuationDistance;
    }

    @Override
    public String toString() {
        return "Sound[" + this.location + "]";
    }
}
