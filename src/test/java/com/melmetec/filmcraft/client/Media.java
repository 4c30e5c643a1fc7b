package com.melmetec.filmcraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import com.melmetec.filmcraft.TestGame;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.mixin.GameClassLoader;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.openal.ALC10;

/**
 * Media made by Debian's ffmpeg, served from 127.0.0.1, and the macOS emulation of DESIGN.md section 4:
 * padded wrapper scripts for /usr/bin/ffmpeg and /usr/bin/yt-dlp where NativeMediaTools looks, found
 * while os.name says "Mac OS X" (only then: LWJGL reads os.name too). The jobs that need it run in the
 * game with the mod's mixins (the sound relay is a mixin), so the plain client game stays on Linux.
 */
final class Media {
    private Media() {
    }

    /** Runs Debian's ffmpeg with the arguments and returns the output file, the last argument. */
    static Path ffmpeg(String... arguments) throws Exception {
        List<String> command = new ArrayList<>(List.of("/usr/bin/ffmpeg", "-v", "error", "-y"));
        command.addAll(List.of(arguments));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return Path.of(arguments[arguments.length - 1]);
    }

    /** Serves the file at http://127.0.0.1:PORT/NAME with byte ranges, as a video host does. */
    static String serve(Path file) throws IOException {
        byte[] body = Files.readAllBytes(file);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (range != null) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
            }
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(range == null ? 200 : 206, head ? -1 : body.length - start);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) out.write(body, start, body.length - start);
            } catch (IOException closedByClient) {
                // ffmpeg and yt-dlp hang up once they have read enough.
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file.getFileName();
    }

    /** Places the wrapper scripts and has NativeMediaTools find them as on macOS. */
    static NativeMediaTools.Tools emulateMacOs(Minecraft minecraft) {
        String arch = System.getProperty("os.arch").matches(".*(aarch64|arm64).*") ? "arm64" : "x64";
        Path folder = minecraft.gameDirectory.toPath().resolve("Frame by Frame/media runtime/macos-" + arch);
        String os = System.getProperty("os.name");
        try {
            Files.createDirectories(folder);
            for (String tool : List.of("ffmpeg", "yt-dlp")) {
                if (Files.notExists(folder.resolve(tool))) {
                    Files.writeString(folder.resolve(tool), "#!/bin/sh\nexec /usr/bin/" + tool + " \"$@\"\n#" + " ".repeat(1_000_000) + "\n");
                    folder.resolve(tool).toFile().setExecutable(true);
                }
            }
            System.setProperty("os.name", "Mac OS X");
            try {
                return NativeMediaTools.ensure().join();
            } catch (CompletionException lookupStartedUnderLinux) {
                return NativeMediaTools.ensure().join();
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } finally {
            System.setProperty("os.name", os);
        }
    }

    /** Runs the static scenario method of the test class in the game with mixins, then gives the plain game its GL and AL contexts back. */
    static void inMixinGame(Class<?> test, String scenario) throws Throwable {
        TestGame.minecraft();
        long gl = GLFW.glfwGetCurrentContext();
        long al = ALC10.alcGetCurrentContext();
        try {
            GameClassLoader.run(Dist.CLIENT, test, scenario);
        } finally {
            GLFW.glfwMakeContextCurrent(gl);
            ALC10.alcMakeContextCurrent(al);
        }
    }

    /** In a scenario: the mixin game's client, with its GL and AL contexts current and macOS emulated. */
    static Minecraft mixinGame() throws ReflectiveOperationException {
        Minecraft minecraft = TestGame.minecraft();
        GLFW.glfwMakeContextCurrent(minecraft.getWindow().getWindow());
        Object owner = minecraft.getSoundManager();
        for (String name : List.of("soundEngine", "library", "context")) {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            owner = field.get(owner);
        }
        ALC10.alcMakeContextCurrent((long) owner);
        emulateMacOs(minecraft);
        return minecraft;
    }
}
