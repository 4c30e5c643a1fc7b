package com.melmetec.filmcraft.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.Launcher;

/** The client leaves the shared integrated game for a dedicated server (same loopback), and comes back. */
final class Dedicated {
    private final MinecraftServer integrated = Launcher.server;
    private final ServerPlayer host = Launcher.player;
    private final MinecraftServer server;

    private Dedicated() throws IOException {
        server = new MinecraftServer(Files.createTempDirectory("filmcraft-dedicated"), true);
    }

    /** A new dedicated server with the same player logged in; the client joins it. */
    static Dedicated join() throws IOException {
        Dedicated dedicated = new Dedicated();
        Launcher.player = new ServerPlayer(dedicated.server, dedicated.server.overworld(), dedicated.host.getGameProfile());
        dedicated.server.getPlayerList().placeNewPlayer(Launcher.player);
        Launcher.server = dedicated.server;
        Launcher.joinClient();
        return dedicated;
    }

    /** Where the server's reel archive (ServerReelArchiveManager) keeps stored reels. */
    Path store() {
        return server.getWorldPath(LevelResource.ROOT).resolve("Frame by Frame/server recordings");
    }

    /** The client joins the shared integrated game again. */
    void leave() {
        Launcher.server = integrated;
        Launcher.player = host;
        Launcher.joinClient();
    }
}
