package com.melmetec.filmcraft.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

/**
 * Turns an Interplanar page URL into the media streams ffmpeg reads, using yt-dlp's JSON dump
 * (-J). A result is cached per URL and height for a while, because stream URLs expire, and a
 * lookup already running is shared by every caller that asks for the same URL and height.
 */
final class InterplanarMediaResolver {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Stream URLs handed out by video sites usually last hours; 20 minutes stays well inside that.
     */
    private static final long CACHE_NANOS = TimeUnit.MINUTES.toNanos(20);
    private static final long LOOKUP_TIMEOUT_SECONDS = 90;
    /**
     * 137 and 143 are the exit codes of a process ended by SIGKILL and SIGTERM.
     */
    private static final int KILLED = 137;
    private static final int TERMINATED = 143;
    private static final Map<Key, Entry> CACHE = new ConcurrentHashMap<>();

    private InterplanarMediaResolver() {
    }

    /**
     * headers hold the HTTP request headers the site expects (user agent, referer, cookies).
     * seekable is false for live and segmented (HLS) streams, which cannot be read with range
     * requests.
     */
    record Source(String videoUrl, Map<String, String> videoHeaders, String audioUrl,
                  Map<String, String> audioHeaders, boolean seekable) {
    }

    private record Key(String url, int maxHeight) {
    }

    private record Entry(CompletableFuture<Source> result, long createdNanos) {
        boolean expired() {
            return result.isDone() && System.nanoTime() - createdNanos > CACHE_NANOS;
        }
    }

    /**
     * Warms the cache. Failures are only logged: the real resolve tries again and reports them.
     */
    static void prefetch(String url, NativeMediaTools.Tools tools, int maxHeight) {
        try {
            resolve(url, tools, maxHeight, process -> {
            });
        } catch (IOException | RuntimeException exception) {
            LOGGER.info("Could not prefetch Interplanar video {}: {}", url, exception.getMessage());
        }
    }

    /**
     * Returns the cached result, joins a lookup already running, or runs yt-dlp. Each yt-dlp process
     * this call starts is handed to onProcess, which may destroy it to cancel the lookup.
     */
    static Source resolve(String url, NativeMediaTools.Tools tools, int maxHeight, Consumer<Process> onProcess)
            throws IOException {
        Key key = new Key(url, maxHeight);
        CACHE.values().removeIf(Entry::expired);
        while (true) {
            Entry existing = CACHE.get(key);
            if (existing != null) {
                try {
                    return existing.result().join();
                } catch (CompletionException exception) {
                    CACHE.remove(key, existing);
                    // Another caller cancelled its own lookup; this caller still wants the video.
                    if (exception.getCause() instanceof CancelledLookup) {
                        continue;
                    }
                    throw exception.getCause() instanceof IOException io ? io : new IOException(exception.getCause());
                }
            }
            Entry own = new Entry(new CompletableFuture<>(), System.nanoTime());
            if (CACHE.putIfAbsent(key, own) != null) {
                continue;
            }
            try {
                Source source = lookUp(url, tools, maxHeight, onProcess);
                own.result().complete(source);
                return source;
            } catch (IOException | RuntimeException exception) {
                CACHE.remove(key, own);
                own.result().completeExceptionally(exception);
                throw exception;
            }
        }
    }

    /**
     * Forgets every cached height for the URL, so the next resolve asks yt-dlp again.
     */
    static void invalidate(String url) {
        CACHE.keySet().removeIf(key -> key.url().equals(url));
    }

    private static Source lookUp(String url, NativeMediaTools.Tools tools, int maxHeight, Consumer<Process> onProcess)
            throws IOException {
        if (!Files.isRegularFile(tools.ytDlp())) {
            tell("Downloading yt-dlp for Interplanar video...");
        }
        var ytDlp = NativeMediaTools.ensureYtDlp(tools);
        List<String> command = List.of(
                ytDlp.toString(),
                "-J",
                "--no-playlist",
                "--no-warnings",
                "--ignore-config",
                "--socket-timeout", "15",
                "-f", formatSelector(maxHeight),
                // "--" keeps a URL starting with "-" from being read as an option.
                "--", url);
        Process process = new ProcessBuilder(command).start();
        onProcess.accept(process);
        // stderr is read on its own thread so a chatty yt-dlp cannot fill the pipe and stall.
        CompletableFuture<String> errors = CompletableFuture.supplyAsync(() -> readQuietly(process.getErrorStream()));
        CompletableFuture<?> timeout = CompletableFuture.runAsync(process::destroyForcibly,
                CompletableFuture.delayedExecutor(LOOKUP_TIMEOUT_SECONDS, TimeUnit.SECONDS));
        String json;
        int exit;
        try (InputStream output = process.getInputStream()) {
            json = new String(output.readAllBytes(), StandardCharsets.UTF_8);
            exit = process.waitFor();
        } catch (InterruptedException exception) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new CancelledLookup();
        } finally {
            timeout.cancel(false);
        }
        if (exit != 0) {
            if (timeout.isDone() && !timeout.isCancelled()) {
                throw new IOException("yt-dlp took longer than " + LOOKUP_TIMEOUT_SECONDS + " seconds");
            }
            if (exit == KILLED || exit == TERMINATED) {
                throw new CancelledLookup();
            }
            throw new IOException(errorLine(errors.join(), exit));
        }
        try {
            return source(JsonParser.parseString(json).getAsJsonObject());
        } catch (RuntimeException exception) {
            throw new IOException("yt-dlp returned no usable video for this URL", exception);
        }
    }

    /**
     * Prefers separate video and audio streams no taller than maxHeight, then a combined stream,
     * then the smallest there is. "?" also accepts formats of unknown height, and DASH fragment
     * formats are left out because ffmpeg cannot read them from a single URL.
     */
    private static String formatSelector(int maxHeight) {
        String height = "[height<=?" + maxHeight + "]";
        String plain = "[protocol!*=dash]";
        return "bv*" + height + plain + "+ba" + plain
                + "/b" + height + plain
                + "/wv*" + plain + "+ba" + plain
                + "/w" + plain
                + "/b";
    }

    /**
     * A merged selection lists its parts in requested_formats, video first; a single format sits at
     * the top level. With no separate audio the video URL also serves the audio.
     */
    private static Source source(JsonObject info) throws IOException {
        boolean live = info.has("is_live") && !info.get("is_live").isJsonNull() && info.get("is_live").getAsBoolean();
        List<JsonObject> formats = new ArrayList<>();
        if (info.has("requested_formats") && info.get("requested_formats").isJsonArray()) {
            JsonArray requested = info.getAsJsonArray("requested_formats");
            for (JsonElement element : requested) {
                formats.add(element.getAsJsonObject());
            }
        } else {
            formats.add(info);
        }
        JsonObject video = null;
        JsonObject audio = null;
        for (JsonObject format : formats) {
            if (!format.has("url")) {
                continue;
            }
            boolean hasVideo = !"none".equals(string(format, "vcodec"));
            if (video == null && hasVideo) {
                video = format;
            } else if (audio == null) {
                audio = format;
            }
        }
        if (video == null) {
            video = audio;
        }
        if (video == null) {
            throw new IOException("yt-dlp found no stream for this URL");
        }
        if (audio == null) {
            audio = video;
        }
        boolean seekable = !live && plainHttp(video) && plainHttp(audio);
        return new Source(string(video, "url"), headers(video, info), string(audio, "url"), headers(audio, info), seekable);
    }

    private static boolean plainHttp(JsonObject format) {
        String protocol = string(format, "protocol");
        if (protocol == null) {
            String url = string(format, "url");
            return url != null && url.toLowerCase(Locale.ROOT).startsWith("http");
        }
        return protocol.equals("http") || protocol.equals("https");
    }

    private static Map<String, String> headers(JsonObject format, JsonObject info) {
        JsonObject object = format.has("http_headers") && format.get("http_headers").isJsonObject()
                ? format.getAsJsonObject("http_headers")
                : info.has("http_headers") && info.get("http_headers").isJsonObject() ? info.getAsJsonObject("http_headers") : null;
        Map<String, String> headers = new LinkedHashMap<>();
        if (object != null) {
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    headers.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
        return Map.copyOf(headers);
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * yt-dlp prints its failure as a line starting with "ERROR:"; that line, cut to 300
     * characters, is what the player sees.
     */
    private static String errorLine(String stderr, int exit) {
        String found = null;
        for (String line : stderr.split("\\R")) {
            if (line.startsWith("ERROR:")) {
                found = line.substring("ERROR:".length()).trim();
            }
        }
        if (found == null || found.isEmpty()) {
            return "yt-dlp could not read this URL (exit code " + exit + ")";
        }
        return found.length() > 300 ? found.substring(0, 300) : found;
    }

    private static String readQuietly(InputStream input) {
        try (input) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            return "";
        }
    }

    private static void tell(String message) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            if (minecraft.player != null) {
                minecraft.player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.GRAY), true);
            }
        });
    }

    /**
     * The yt-dlp process was destroyed, normally by the caller that started it.
     */
    private static final class CancelledLookup extends IOException {
        private CancelledLookup() {
            super("Interplanar video lookup was cancelled");
        }
    }
}
