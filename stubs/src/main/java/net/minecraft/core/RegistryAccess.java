// Stand-in for Minecraft's RegistryAccess: the registries a level or connection works with.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    @Override
    default <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
        // Hands back the registry itself, where Minecraft maps it to a read-only
        // HolderLookup.RegistryLookup.
        return registry(registryKey);
    }

    <T> Optional<Registry<T>> registry(ResourceKey<? extends Registry<? extends T>> registryKey);

    default <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> registryKey) {
        return this.<T>registry(registryKey).orElseThrow(() -> new IllegalStateException("Missing registry: " + registryKey));
    }

    /** Access backed by a registry of registries (the launcher passes BuiltInRegistries.REGISTRY). */
    @SuppressWarnings("unchecked")
    static RegistryAccess fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new RegistryAccess() {
            @Override
            public <T> Optional<Registry<T>> registry(ResourceKey<? extends Registry<? extends T>> registryKey) {
                return Optional.ofNullable((Registry<T>) registries.get(registryKey.location()));
            }
        };
    }
}
