// Stand-in for FML's ModList: only this mod and Exposure are loaded; constructed mod containers are found by id.
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList(Set.of("filmcraft", "exposure"));
    private final Set<String> loaded;
    final Map<String, ModContainer> containers = new ConcurrentHashMap<>();

    private ModList(Set<String> loaded) {
        this.loaded = loaded;
    }

    public static ModList get() {
        return INSTANCE;
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}
