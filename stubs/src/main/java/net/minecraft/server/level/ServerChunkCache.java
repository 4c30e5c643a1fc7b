// Stand-in for Minecraft's ServerChunkCache: the server level's chunks plus its saved-data storage.
package net.minecraft.server.level;

import java.nio.file.Path;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerChunkCache extends ChunkSource {
    public final ServerLevel level;
    private final DimensionDataStorage dataStorage;

    public ServerChunkCache(ServerLevel level, Path dataFolder) {
        this.level = level;
        this.dataStorage = new DimensionDataStorage(dataFolder, level.getServer().registryAccess());
    }

    @Override public ServerLevel getLevel() { return level; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    /**
     * Ignores flush and writes only saved data; Minecraft also saves chunks.
     */
    public void save(boolean flush) { dataStorage.save(); }
}
