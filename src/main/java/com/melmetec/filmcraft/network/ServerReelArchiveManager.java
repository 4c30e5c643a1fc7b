/*
 * Keeps player-uploaded reel archives under the world folder on dedicated servers, as one zip per
 * reel in a player folder and a reel folder, plus one small properties file per reel in a hidden
 * index folder. The static INDEX map caches lookups. find checks the cache, then the properties
 * file, then scans the recordings tree for a zip named after the reel and rewrites its index
 * entry. install moves a finished upload, written to a tempArchive path, into place and removes
 * the previous copy if it lived elsewhere. prepare empties the incoming folder once, until clear
 * resets the cache and that flag.
 */
package com.melmetec.filmcraft.network;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

final class ServerReelArchiveManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ROOT_FOLDER = "Frame by Frame";
    private static final String SERVER_RECORDINGS_FOLDER = "server recordings";
    private static final String META_FOLDER = ".index";
    /**
     * Reel id to last known location. An entry is used only while its zip is still a regular file;
     * otherwise find drops it and rebuilds it from disk.
     */
    private static final Map<UUID, StoredReel> INDEX = new HashMap<>();
    /**
     * Set after prepare has purged leftover uploads; clear resets it so the next
     * ensurePlayerFolder purges again.
     */
    private static boolean prepared;

    private ServerReelArchiveManager() {}

    /**
     * find, delete and ensurePlayerFolder return early when this is false, and hasNewer goes
     * through find; install and tempArchive do not check it themselves.
     */
    static boolean enabled(MinecraftServer server) {
        return server != null && server.isDedicatedServer();
    }

    /**
     * Creates the folder on every call, so callers can rely on it existing; every stored archive
     * path must stay inside this folder.
     */
    static Path root(MinecraftServer server) throws IOException {
        Path root = server.getWorldPath(LevelResource.ROOT)
                .resolve(ROOT_FOLDER)
                .resolve(SERVER_RECORDINGS_FOLDER);
        Files.createDirectories(root);
        return root;
    }

    static void ensurePlayerFolder(ServerPlayer player) {
        if (!enabled(player.getServer())) {
            return;
        }
        try {
            // Runs before the player folder is made, so the first player handled after clear
            // purges stale partial uploads.
            prepare(player.getServer());
            Files.createDirectories(root(player.getServer()).resolve(safeName(player.getGameProfile().getName())));
        } catch (IOException exception) {
            LOGGER.warn("Could not create Frame by Frame server recording folder for {}",
                    player.getGameProfile().getName(), exception);
        }
    }

    static Optional<StoredReel> find(MinecraftServer server, UUID reelId) {
        if (!enabled(server)) {
            return Optional.empty();
        }
        StoredReel cached = INDEX.get(reelId);
        if (cached != null && Files.isRegularFile(cached.archive())) {
            return Optional.of(cached);
        }
        INDEX.remove(reelId);
        try {
            // One file per reel, named <reelId>.properties, inside the index folder.
            Path meta = metaFolder(server).resolve(reelId + ".properties");
            if (Files.isRegularFile(meta)) {
                Map<String, String> values = readProperties(meta);
                // Paths are stored relative to root. normalize collapses "..", so the startsWith
                // check rejects entries such as "../x.zip" that leave root; a missing key resolves
                // to root itself, which is a directory, so the scan below runs instead.
                Path archive = root(server).resolve(values.getOrDefault("archive", "")).normalize();
                if (archive.startsWith(root(server)) && Files.isRegularFile(archive)) {
                    // A missing revision reads as 0; an unparsable one throws
                    // NumberFormatException, which the catch turns into a scan.
                    long revision = Long.parseLong(values.getOrDefault("revision", "0"));
                    StoredReel stored = new StoredReel(
                            reelId,
                            archive,
                            revision,
                            values.getOrDefault("folderName", archive.getParent().getFileName().toString())
                    );
                    INDEX.put(reelId, stored);
                    return Optional.of(stored);
                }
            }
            return recoverOrphanedArchive(server, reelId);
        } catch (IOException | NumberFormatException exception) {
            LOGGER.warn("Could not read server-stored reel {}", reelId, exception);
            // A broken index file does not lose the reel: the scan is still tried before giving
            // up.
            try {
                return recoverOrphanedArchive(server, reelId);
            } catch (IOException recoveryException) {
                LOGGER.warn("Could not recover server-stored reel {}", reelId, recoveryException);
                return Optional.empty();
            }
        }
    }

    /**
     * Searches up to depth 4 for regular files named exactly <reelId>.zip; player/reel/<id>.zip
     * sits at depth 3, and .zip.part uploads never match. With several copies the most recently
     * modified wins, and unreadable times count as 0. The result is written back to the index and
     * cache.
     */
    private static Optional<StoredReel> recoverOrphanedArchive(MinecraftServer server, UUID reelId) throws IOException {
        Path recordings = root(server);
        String archiveName = reelId + ".zip";
        List<Path> candidates;
        try (var files = Files.find(recordings, 4,
                (path, attributes) -> attributes.isRegularFile() && path.getFileName().toString().equals(archiveName))) {
            candidates = files.toList();
        }
        Path archive = candidates.stream()
                .max(Comparator.comparingLong(ServerReelArchiveManager::lastModified))
                .orElse(null);
        if (archive == null) {
            return Optional.empty();
        }
        long revision = archiveRevision(archive);
        String folderName = archive.getParent() == null ? reelId.toString()
                : archive.getParent().getFileName().toString();
        StoredReel recovered = new StoredReel(reelId, archive, revision, folderName);
        writeMeta(server, recovered);
        INDEX.put(reelId, recovered);
        LOGGER.info("Recovered server reel index for {} from {}", reelId, archive);
        return Optional.of(recovered);
    }

    /**
     * Reads a ".content-revision" zip entry of at most 128 bytes as a trimmed decimal, so "42\n"
     * gives 42. A missing, unknown-size, oversized, empty, unreadable or non-numeric entry falls
     * back to the file's last-modified millis.
     */
    private static long archiveRevision(Path archive) {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            ZipEntry entry = zip.getEntry(".content-revision");
            if (entry != null && entry.getSize() >= 0 && entry.getSize() <= 128) {
                try (InputStream input = zip.getInputStream(entry)) {
                    String value = new String(input.readAllBytes(), StandardCharsets.UTF_8).trim();
                    if (!value.isEmpty()) {
                        return Long.parseLong(value);
                    }
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        return lastModified(archive);
    }

    private static long lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ignored) {
            return 0;
        }
    }

    /**
     * True only when a stored copy exists and its revision is strictly greater; an equal revision
     * or no copy gives false.
     */
    static boolean hasNewer(MinecraftServer server, UUID reelId, long revision) {
        return find(server, reelId).map(stored -> stored.revision() > revision).orElse(false);
    }

    /**
     * Returns the path only and creates just the folder; prepare deletes any such parts left in
     * it.
     */
    static Path tempArchive(MinecraftServer server, UUID transferId) throws IOException {
        Path folder = root(server).resolve(".incoming");
        Files.createDirectories(folder);
        return folder.resolve(transferId + ".zip.part");
    }

    static StoredReel install(ServerPlayer owner, UUID reelId, long revision, String folderName, Path archive)
            throws IOException {
        MinecraftServer server = owner.getServer();
        // Looked up before the move so an older copy under another player or folder name can be
        // cleaned afterwards.
        StoredReel previous = find(server, reelId).orElse(null);
        String playerName = safeName(owner.getGameProfile().getName());
        // A null or blank folder name falls back to the reel id, e.g. "" gives the UUID text.
        String safeFolder = safeName(folderName == null || folderName.isBlank() ? reelId.toString() : folderName);
        Path playerFolder = root(server).resolve(playerName);
        Files.createDirectories(playerFolder);
        Path reelFolder = playerFolder.resolve(safeFolder);
        Files.createDirectories(reelFolder);
        Path destination = reelFolder.resolve(reelId + ".zip");
        try {
            // Replaces any zip already at the destination; filesystems without atomic moves get a
            // plain replacing move.
            Files.move(
                    archive,
                    destination,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
            );
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(archive, destination, StandardCopyOption.REPLACE_EXISTING);
        }
        // Only the old reel folder is removed when empty; the old player folder above it is left
        // in place.
        if (previous != null && !previous.archive().equals(destination)) {
            Files.deleteIfExists(previous.archive());
            deleteIfEmpty(previous.archive().getParent());
        }
        StoredReel stored = new StoredReel(reelId, destination, revision, safeFolder);
        writeMeta(server, stored);
        INDEX.put(reelId, stored);
        return stored;
    }

    /**
     * Touches no files; only forgets cached entries and re-arms the incoming purge.
     */
    static void clear() {
        INDEX.clear();
        prepared = false;
    }

    /**
     * Deletes only regular files directly inside .incoming; subfolders are left.
     */
    private static void prepare(MinecraftServer server) throws IOException {
        if (prepared) {
            return;
        }
        Path incoming = root(server).resolve(".incoming");
        if (Files.isDirectory(incoming)) {
            try (var files = Files.list(incoming)) {
                for (Path file : files.filter(Files::isRegularFile).toList()) {
                    Files.deleteIfExists(file);
                }
            }
        }
        Files.createDirectories(incoming);
        prepared = true;
    }

    static void delete(MinecraftServer server, UUID reelId) {
        if (!enabled(server)) {
            return;
        }
        try {
            // Looked up first, which may recover the entry from a scan, so an orphaned zip is
            // still found and removed.
            StoredReel stored = find(server, reelId).orElse(null);
            INDEX.remove(reelId);
            // The index file is removed even when no archive was found.
            Files.deleteIfExists(metaFolder(server).resolve(reelId + ".properties"));
            if (stored == null) {
                return;
            }
            Files.deleteIfExists(stored.archive());
            Path reelFolder = stored.archive().getParent();
            deleteIfEmpty(reelFolder);
            // Empty reel folder first, then its player folder, each only if nothing else remains.
            deleteIfEmpty(reelFolder == null ? null : reelFolder.getParent());
            LOGGER.info("Deleted server-owned recordings for destroyed reel {}", reelId);
        } catch (IOException exception) {
            LOGGER.warn("Could not delete server-owned recordings for reel {}", reelId, exception);
        }
    }

    private static void deleteIfEmpty(Path folder) throws IOException {
        if (folder == null || !Files.isDirectory(folder)) {
            return;
        }
        try (var files = Files.list(folder)) {
            if (files.findAny().isEmpty()) {
                Files.deleteIfExists(folder);
            }
        }
    }

    private static Path metaFolder(MinecraftServer server) throws IOException {
        Path folder = root(server).resolve(META_FOLDER);
        Files.createDirectories(folder);
        return folder;
    }

    private static void writeMeta(MinecraftServer server, StoredReel stored) throws IOException {
        Path root = root(server);
        Path relative = root.relativize(stored.archive());
        // Separators become '/', so "Steve\My Reel\<id>.zip" is stored as "Steve/My Reel/<id>.zip"
        // and resolves on any platform.
        String text = "archive=" + relative.toString().replace('\\', '/') + "\n"
                + "revision=" + stored.revision() + "\n"
                + "folderName=" + stored.folderName() + "\n";
        Files.writeString(metaFolder(server).resolve(stored.reelId() + ".properties"), text,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Splits at the first '=', so values may contain '='. Lines without '=' or starting with it
     * are skipped, a repeated key keeps its last value, and no escapes are decoded.
     */
    private static Map<String, String> readProperties(Path file) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(file)) {
            int split = line.indexOf('=');
            if (split <= 0) {
                continue;
            }
            values.put(line.substring(0, split), line.substring(split + 1));
        }
        return values;
    }

    static String safeName(String name) {
        // Replaces \ / : * ? " < > | and control characters with '_', then trims; "a/b:c" becomes
        // "a_b_c".
        String safe = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // Null, empty or all-replaced-then-blank input becomes "Unnamed Reel"; longer names are
        // cut to 120 characters.
        return safe.isEmpty() ? "Unnamed Reel" : safe.substring(0, Math.min(120, safe.length()));
    }

    /**
     * archive is the full path under root; revision is what hasNewer compares; folderName is the
     * reel folder inside the player folder.
     */
    record StoredReel(UUID reelId, Path archive, long revision, String folderName) {
    }
}
