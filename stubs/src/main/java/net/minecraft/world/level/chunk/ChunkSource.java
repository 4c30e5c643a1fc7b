// Stand-in for Minecraft's ChunkSource: the loaded chunks of one level, created when first written.
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public abstract class ChunkSource {
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public abstract Level getLevel();

    public LevelChunk getChunkNow(int x, int z) {
        return chunks.get(ChunkPos.asLong(x, z));
    }

    /** Simplified form of getChunk(x, z, status, load): every chunk is FULL once it exists. */
    public LevelChunk getChunk(int x, int z, boolean load) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(x, z));
        if (chunk == null && load) {
            chunk = new LevelChunk(getLevel(), new ChunkPos(x, z));
            chunks.put(ChunkPos.asLong(x, z), chunk);
        }
        return chunk;
    }

    public boolean hasChunk(int x, int z) { return chunks.containsKey(ChunkPos.asLong(x, z)); }
    public int getLoadedChunksCount() { return chunks.size(); }
    public Collection<LevelChunk> loadedChunks() { return chunks.values(); }
}
