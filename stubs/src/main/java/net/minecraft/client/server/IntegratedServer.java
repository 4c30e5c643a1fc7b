// Stand-in for Minecraft's IntegratedServer: the singleplayer server the client runs in its own game directory (never opened to LAN here).
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path gameDirectory) {
        super(gameDirectory, false);
    }

    @Override
    public boolean isPublished() { return false; }
}
