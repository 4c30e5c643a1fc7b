// Stand-in for FML's ModConfig: one registered config file of a mod, loaded from <gameDir>/config.
package net.neoforged.fml.config;

import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final String modId;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return modId;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Every type resolves under the game config folder here, while NeoForge keeps SERVER configs
     * in each world's serverconfig folder.
     */
    public Path getFullPath() {
        return FMLPaths.CONFIGDIR.get().resolve(fileName);
    }
}
