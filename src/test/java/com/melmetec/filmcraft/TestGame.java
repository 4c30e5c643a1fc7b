package com.melmetec.filmcraft;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Assumptions;

/** Starts the game once per test run through the launcher, as the program does, and plays the player's part. */
public final class TestGame {
    private TestGame() {
    }

    public static synchronized MinecraftServer server() {
        if (Launcher.server == null) {
            try {
                // The client tests run in their own JVM as the physical client with its integrated server.
                Dist dist = "client".equals(System.getProperty("filmcraft.dist")) ? Dist.CLIENT : Dist.DEDICATED_SERVER;
                Launcher.start(dist, Files.createTempDirectory("filmcraft-test"));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return Launcher.server;
    }

    public static ServerPlayer player() {
        server();
        return Launcher.player;
    }

    public static ServerLevel level() {
        return server().overworld();
    }

    /** Ticks the server, and on the client also the client's tick and frame. */
    public static void tick(int ticks) {
        server();
        for (int i = 0; i < ticks; i++) {
            Launcher.tick();
        }
    }

    /** The client; a client test picked by -Dtest in the server JVM is skipped there. */
    public static Minecraft minecraft() {
        server();
        Assumptions.assumeTrue(Launcher.minecraft != null, "client tests run in the client JVM");
        return Launcher.minecraft;
    }

    /** Turns the client's player to look at a point: its crosshair picks what is there from the next client tick. */
    public static void lookAt(Vec3 target) {
        LocalPlayer player = minecraft().player;
        Vec3 eye = player.getEyePosition();
        double dx = target.x - eye.x;
        double dz = target.z - eye.z;
        player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        player.setXRot((float) Math.toDegrees(-Math.atan2(target.y - eye.y, Math.sqrt(dx * dx + dz * dz))));
    }

    /** Logs in another player. */
    public static ServerPlayer addPlayer(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer other = new ServerPlayer(server(), level(), new GameProfile(id, name));
        server().getPlayerList().placeNewPlayer(other);
        return other;
    }

    /** Empties the main player's inventory, closes its menu and forgets what was sent to clients. */
    public static ServerPlayer freshPlayer() {
        ServerPlayer player = player();
        player.closeContainer();
        player.getInventory().clearContent();
        player.getInventory().selected = 0;
        if (Launcher.minecraft != null && Launcher.minecraft.player != null) Launcher.minecraft.player.getInventory().selected = 0;
        NetworkRegistry.clearSentToClients();
        return player;
    }

    /** The text of every system message the server sent to a player's client so far. */
    public static List<String> messages(ServerPlayer player) {
        return player.connection.recentMessages().stream()
                .filter(ServerGamePacketListenerImpl.SystemMessage.class::isInstance)
                .map(message -> ((ServerGamePacketListenerImpl.SystemMessage) message).message())
                .map(Component::getString)
                .toList();
    }
}
