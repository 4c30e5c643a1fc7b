// Stand-in for Minecraft's ClientChunkCache: the chunks the client level knows of.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    @Override
    public ClientLevel getLevel() { return level; }
}
