// Stand-in for FML's ModList: only this mod and Exposure are loaded.
package net.neoforged.fml;

import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList(Set.of("filmcraft", "exposure"));
    private final Set<String> loaded;

    private ModList(Set<String> loaded) {
        this.loaded = loaded;
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}
