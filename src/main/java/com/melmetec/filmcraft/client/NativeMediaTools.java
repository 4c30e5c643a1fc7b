/*
 * Keeps one shared background installation of the media tools in a per-platform folder under the
 * game directory. ensure runs install on a single daemon thread and gives every caller the same
 * future, starting again only when there is none or the last one failed. install fetches only
 * FFmpeg; yt-dlp comes later through ensureYtDlp using the returned paths. Each download is
 * streamed to a ".pending" sibling and then moved into place, and a file counts as installed once
 * it is a regular file over 1,000,000 bytes.
 */
package com.melmetec.filmcraft.client;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/** Finds or downloads FFmpeg and yt-dlp for the current operating system. */
final class NativeMediaTools {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String FFMPEG_RELEASE = "b6.1.1";
    /**
     * Daemon thread, so a running download does not keep the process alive; with one thread,
     * installations never run concurrently.
     */
    private static final ExecutorService INSTALLER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Frame by Frame media runtime installer");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Future for the current installation attempt; replaced only inside ensure.
     */
    private static volatile CompletableFuture<Tools> installation;

    private NativeMediaTools() {
    }

    record Tools(Path ffmpeg, Path ytDlp) {
    }

    static synchronized CompletableFuture<Tools> ensure() {
        // A finished or still running installation is reused; a failed or cancelled one is
        // replaced by a fresh attempt.
        if (installation == null || installation.isCompletedExceptionally()) {
            installation = CompletableFuture.supplyAsync(() -> {
                try {
                    return install();
                } catch (IOException exception) {
                    // Wrapped because the supplier cannot throw checked exceptions; the future
                    // then completes exceptionally.
                    throw new CompletionException(exception);
                }
            }, INSTALLER);
        }
        return installation;
    }

    private static Tools install() throws IOException {
        Platform platform = Platform.current();
        // Example: on macOS arm64 this is "Frame by Frame/media runtime/macos-arm64" inside the
        // game directory; Platform.current throws for systems other than Windows and macOS.
        Path root = Minecraft.getInstance().gameDirectory.toPath()
                .resolve("Frame by Frame").resolve("media runtime").resolve(platform.folderName());
        Files.createDirectories(root);
        Path ffmpeg = root.resolve(platform.windows ? "ffmpeg.exe" : "ffmpeg");
        Path ytDlp = root.resolve(platform.windows ? "yt-dlp.exe" : "yt-dlp");

        // A missing file, or one of 1,000,000 bytes or less, is downloaded again, which also
        // replaces a truncated copy.
        if (!isUsable(ffmpeg)) {
            downloadGzip(platform.ffmpegUrl(), ffmpeg);
            makeExecutable(ffmpeg);
        }
        // yt-dlp is fetched separately by ensureYtDlp.
        return new Tools(ffmpeg, ytDlp);
    }

    /** Downloads the latest yt-dlp release if no usable copy is present. */
    static synchronized Path ensureYtDlp(Tools tools) throws IOException {
        // Same size check as for FFmpeg; the copy comes from the latest release, so separate
        // installs may get different builds.
        if (!isUsable(tools.ytDlp())) {
            Platform platform = Platform.current();
            download(platform.ytDlpUrl(), tools.ytDlp());
            makeExecutable(tools.ytDlp());
        }
        return tools.ytDlp();
    }

    private static boolean isUsable(Path file) {
        try {
            return Files.isRegularFile(file) && Files.size(file) > 1_000_000L;
        } catch (IOException ignored) {
            return false;
        }
    }

    private static void download(URI url, Path target) throws IOException {
        // Writing to a sibling and moving it afterwards keeps a partial download from ever sitting
        // at the target path, where isUsable could accept it.
        Path temporary = target.resolveSibling(target.getFileName() + ".pending");
        Files.deleteIfExists(temporary);
        HttpResponse<InputStream> response = request(url);
        try (InputStream input = response.body()) {
            Files.copy(input, temporary, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            // Partial data is removed before the error propagates.
            Files.deleteIfExists(temporary);
            throw exception;
        }
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void downloadGzip(URI url, Path target) throws IOException {
        Path temporary = target.resolveSibling(target.getFileName() + ".pending");
        Files.deleteIfExists(temporary);
        HttpResponse<InputStream> response = request(url);
        // Gunzips while copying, so the target holds the plain executable rather than the archive.
        try (InputStream raw = response.body(); GZIPInputStream input = new GZIPInputStream(raw)) {
            Files.copy(input, temporary, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            Files.deleteIfExists(temporary);
            throw exception;
        }
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private static HttpResponse<InputStream> request(URI url) throws IOException {
        try {
            HttpClient client = HttpClient.newBuilder()
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .connectTimeout(Duration.ofSeconds(20))
                    .build();
            // A five-minute limit on the request applies alongside the 20-second connect limit;
            // redirects are followed.
            HttpRequest request = HttpRequest.newBuilder(url)
                    .timeout(Duration.ofMinutes(5))
                    .header("User-Agent", "Frame-by-Frame-Minecraft-Mod")
                    .GET()
                    .build();
            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            // Any non-2xx status closes the body and becomes an IOException, so callers only
            // receive successful responses.
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                response.body().close();
                throw new IOException("Media runtime download returned HTTP " + response.statusCode());
            }
            return response;
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before converting to IOException, so the thread's
            // interrupted state is not lost.
            Thread.currentThread().interrupt();
            throw new IOException("Media runtime installation was interrupted", exception);
        }
    }

    private static void makeExecutable(Path file) throws IOException {
        // Windows needs no execute bit.
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            return;
        }
        try {
            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(file);
            // Works on an EnumSet copy so the owner, group and others execute bits can be added.
            permissions = EnumSet.copyOf(permissions);
            permissions.add(PosixFilePermission.OWNER_EXECUTE);
            permissions.add(PosixFilePermission.GROUP_EXECUTE);
            permissions.add(PosixFilePermission.OTHERS_EXECUTE);
            Files.setPosixFilePermissions(file, permissions);
        } catch (UnsupportedOperationException ignored) {
            // Fallback for file systems without POSIX attributes; failure only logs a warning and
            // does not stop the installation.
            if (!file.toFile().setExecutable(true)) {
                LOGGER.warn("Could not mark media runtime executable: {}", file);
            }
        }
    }

    private record Platform(boolean windows, boolean mac, String arch) {
        static Platform current() throws IOException {
            String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            String rawArch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
            // Only aarch64 or arm64 yields arm64; every other architecture string becomes x64.
            String arch = rawArch.contains("aarch64") || rawArch.contains("arm64") ? "arm64" : "x64";
            if (name.contains("win")) {
                return new Platform(true, false, arch);
            }
            if (name.contains("mac") || name.contains("darwin")) {
                return new Platform(false, true, arch);
            }
            throw new IOException("Interplanar video streaming currently supports Windows and macOS");
        }

        String folderName() {
            return (windows ? "windows" : "macos") + "-" + arch;
        }

        URI ffmpegUrl() throws IOException {
            // Windows on arm64 is rejected here, before any download starts.
            if (windows && !"x64".equals(arch)) {
                throw new IOException("Windows ARM is not supported by the bundled FFmpeg runtime");
            }
            // Example: Windows x64 requests the asset ffmpeg-win32-x64.gz under the FFMPEG_RELEASE
            // tag.
            String platform = windows ? "win32" : "darwin";
            return URI.create("https://github.com/eugeneware/ffmpeg-static/releases/download/"
                    + FFMPEG_RELEASE + "/ffmpeg-" + platform + "-" + arch + ".gz");
        }

        URI ytDlpUrl() {
            // Always the latest release; the macOS asset has its own name but is saved under the
            // local path chosen in install.
            return URI.create(windows
                    ? "https://github.com/yt-dlp/yt-dlp/releases/latest/download/yt-dlp.exe"
                    : "https://github.com/yt-dlp/yt-dlp/releases/latest/download/yt-dlp_macos");
        }
    }
}
