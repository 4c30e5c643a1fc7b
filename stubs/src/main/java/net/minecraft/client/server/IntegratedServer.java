// Stand-in for Minecraft's IntegratedServer: the singleplayer server the client runs in its own game directory; publishServer opens it "to LAN" (only a flag here).
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

public class IntegratedServer extends MinecraftServer {
    private int publishedPort = -1;

    public IntegratedServer(Path gameDirectory) {
        super(gameDirectory, false);
    }

    public boolean publishServer(GameType gameMode, boolean cheats, int port) {
        publishedPort = port;
        return true;
    }

    /** Stand-in only: closes the world to LAN again (the game has no way back but leaving the world). */
    public void closeToLan() {
        publishedPort = -1;
    }

    @Override
    public boolean isPublished() { return publishedPort > -1; }
}
