// Stand-in for Minecraft's Registry: a map-backed registry of values by ResourceLocation, with numeric ids in registration order.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    public static final ResourceLocation ROOT_REGISTRY_NAME = ResourceLocation.withDefaultNamespace("root");

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byLocation = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation location, T value) {
        return registry.register(location, value);
    }

    public static <V, T extends V> T register(Registry<V> registry, String name, T value) {
        return registry.register(ResourceLocation.parse(name), value);
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return registry.register(key.location(), value);
    }

    /** Adds a value; a name or a value may be registered only once. */
    public synchronized <V extends T> V register(ResourceLocation location, V value) {
        // No frozen state is kept, so registering works at any time, unlike vanilla's
        // MappedRegistry, which throws once frozen.
        if (byLocation.containsKey(location)) throw new IllegalStateException("Duplicate registration " + location + " in " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice as " + byValue.get(value) + " and " + location);
        byLocation.put(location, value);
        byValue.put(value, location);
        byId.add(value);
        return value;
    }

    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    public Optional<ResourceKey<T>> getResourceKey(T value) {
        ResourceLocation location = byValue.get(value);
        return location == null ? Optional.empty() : Optional.of(ResourceKey.create(key, location));
    }

    public T get(ResourceLocation location) {
        return location == null ? null : byLocation.get(location);
    }

    public T get(ResourceKey<T> resourceKey) {
        return resourceKey == null ? null : byLocation.get(resourceKey.location());
    }

    public Optional<T> getOptional(ResourceLocation location) {
        return Optional.ofNullable(get(location));
    }

    public boolean containsKey(ResourceLocation location) {
        return byLocation.containsKey(location);
    }

    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byLocation.keySet());
    }

    public Set<Map.Entry<ResourceLocation, T>> entrySet() {
        return Collections.unmodifiableMap(byLocation).entrySet();
    }

    public int getId(T value) {
        for (int i = 0; i < byId.size(); i++) if (byId.get(i) == value) return i;
        return -1;
    }

    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    public int size() {
        return byId.size();
    }

    public Holder<T> wrapAsHolder(T value) {
        ResourceLocation location = byValue.get(value);
        return location == null ? Holder.direct(value) : new Holder.Reference<>(ResourceKey.create(key, location), value);
    }

    public Stream<T> stream() {
        return byId.stream();
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableList(byId).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + " (" + byId.size() + ")]";
    }
}
