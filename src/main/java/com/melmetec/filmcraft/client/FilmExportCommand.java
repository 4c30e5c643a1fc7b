/*
 * Exports a developed video reel from the player's inventory as a 1080p MP4, in two phases split
 * by a chat confirmation. The exportFBF command resolves the requested reel and claims the
 * EXPORTING flag. On one background thread it then gathers the reel's numbered GIF clips and any
 * matching OGG audio, and runs FFmpeg into a staging file to learn the exact size. That size is
 * shown in chat, and the export waits in pendingConfirmation until the player types Y or N. Y
 * moves the staged file into the export folder, while N or logging out deletes it; these paths and
 * any failure clear EXPORTING again.
 */
package com.melmetec.filmcraft.client;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

import org.slf4j.Logger;

public final class FilmExportCommand {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Set from the moment an export is claimed through inspection, encoding and the Y/N wait, so
     * only one export can run or wait at a time.
     */
    private static final AtomicBoolean EXPORTING = new AtomicBoolean();
    /**
     * Holds the staged export that awaits a Y/N answer, or null when nothing waits; the client
     * thread writes it, and onChat and onLogout read and clear it.
     */
    private static volatile PendingExport pendingConfirmation;
    /**
     * A single thread runs inspection, encoding, moves and staged-file deletes in submission
     * order, off the game thread. It is a daemon so it never keeps the JVM alive, and minimum
     * priority limits its cost to the game.
     */
    private static final ExecutorService EXPORTER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Frame by Frame 1080p exporter");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    private FilmExportCommand() {}

    @SubscribeEvent
    public static void register(RegisterClientCommandsEvent event) {
        // The greedy string argument lets reel labels contain spaces. Suggestions are rebuilt from
        // the inventory on every request, so they match what findChoice will accept.
        event.getDispatcher().register(Commands.literal("exportFBF")
                .then(Commands.argument("developed reel", StringArgumentType.greedyString())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                developedReels(Minecraft.getInstance()).stream().map(ReelChoice::label), builder))
                        .executes(context -> queueExport(StringArgumentType.getString(context, "developed reel")))));
    }

    /**
     * Returns 1 when work was queued, or 0 when no reel matches or another export already holds
     * the flag; the chat answer and the file work happen later.
     */
    private static int queueExport(String requested) {
        Minecraft minecraft = Minecraft.getInstance();
        ReelChoice choice = findChoice(developedReels(minecraft), requested);
        if (choice == null) {
            message(Component.literal("No developed video reel named \"" + requested + "\" is in your inventory.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // compareAndSet claims the flag atomically, so a second command issued while one export is
        // busy or waiting is refused.
        if (!EXPORTING.compareAndSet(false, true)) {
            message(Component.literal("A Frame by Frame video is already being exported.").withStyle(ChatFormatting.YELLOW));
            return 0;
        }

        // The worker thread reads this copy rather than the live inventory stack, which may change
        // while it runs.
        ItemStack film = choice.film().copy();
        message(Component.literal("Preparing exact export size...").withStyle(ChatFormatting.GRAY));
        EXPORTER.execute(() -> {
            try {
                ExportSource source = inspect(minecraft, film);
                PreparedExport prepared = prepare(minecraft, source, choice.label());
                // Player and chat access goes back onto the client thread. If the player left
                // meanwhile, nobody can confirm, so the staged file is deleted and the flag
                // released.
                minecraft.execute(() -> {
                    if (minecraft.player == null) {
                        deleteStaged(prepared);
                        EXPORTING.set(false);
                        return;
                    }
                    pendingConfirmation = new PendingExport(choice.reelId(), choice.label(), prepared);
                    message(Component.literal("the video will be " + formatBytes(prepared.exactBytes())
                            + ", do you wish do continue? Y/N"));
                });
            } catch (Exception exception) {
                LOGGER.error("Could not inspect developed reel {}", choice.reelId(), exception);
                String reason = exception.getMessage();
                // The flag is released only on failure; on success it stays set until the Y/N
                // answer or logout.
                EXPORTING.set(false);
                minecraft.execute(() -> message(Component.literal("Could not export " + choice.label() + ": "
                        + (reason == null || reason.isBlank() ? "unknown export error" : reason))
                        .withStyle(ChatFormatting.RED)));
            }
        });
        return 1;
    }

    /**
     * Acts only while an export waits and only on a trimmed, case-insensitive Y or N; any other
     * message goes through to chat untouched. Canceling the event keeps the answer from being
     * sent.
     */
    @SubscribeEvent
    public static void onChat(ClientChatEvent event) {
        PendingExport pending = pendingConfirmation;
        if (pending == null) return;
        String answer = event.getMessage().trim();
        if (!answer.equalsIgnoreCase("Y") && !answer.equalsIgnoreCase("N")) return;

        event.setCanceled(true);
        // Cleared before any work is queued, so a second Y cannot finish the same export twice.
        pendingConfirmation = null;
        if (answer.equalsIgnoreCase("N")) {
            message(Component.literal("Export canceled.").withStyle(ChatFormatting.GRAY));
            // The delete runs on the exporter thread, so it is ordered after any earlier file work
            // on that thread.
            EXPORTER.execute(() -> {
                deleteStaged(pending.prepared());
                EXPORTING.set(false);
            });
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        message(Component.literal("Exporting " + pending.label() + " in 1080p...").withStyle(ChatFormatting.GRAY));
        EXPORTER.execute(() -> {
            try {
                Path output = finish(pending.prepared());
                minecraft.execute(() -> showFinished(output));
            } catch (Exception exception) {
                LOGGER.error("Could not export developed reel {}", pending.reelId(), exception);
                String reason = exception.getMessage();
                minecraft.execute(() -> message(Component.literal("Could not export " + pending.label() + ": "
                        + (reason == null || reason.isBlank() ? "unknown export error" : reason))
                        .withStyle(ChatFormatting.RED)));
            } finally {
                // Released whether the move succeeded or threw.
                EXPORTING.set(false);
            }
        });
    }

    /**
     * A waiting export cannot be confirmed after disconnecting, so its staged file is dropped and
     * the flag freed.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        PendingExport pending = pendingConfirmation;
        if (pending == null) return;
        pendingConfirmation = null;
        EXPORTER.execute(() -> {
            deleteStaged(pending.prepared());
            EXPORTING.set(false);
        });
    }

    /**
     * Clips come from the "recorded clips" folder in numeric order. Audio is used only if every
     * clip has an OGG with the same number. For example, clips 1, 2, 3 with audio 1 and 3 give no
     * audio at all, so tracks never shift against the video. Audio files with no clip are ignored.
     */
    private static ExportSource inspect(Minecraft minecraft, ItemStack film) throws IOException {
        Path reelFolder = RecordingStorage.findPlaybackFolder(minecraft, film).orElseThrow(() ->
                new IOException("its recording folder is not available on this computer"));
        List<Path> clips = numberedFiles(reelFolder.resolve("recorded clips"), ".gif");
        if (clips.isEmpty()) throw new IOException("the reel contains no numbered video clips");

        Map<Integer, Path> audio = numberedAudio(reelFolder.resolve("audio"));
        List<Path> matchedAudio = new ArrayList<>();
        boolean completeAudio = !audio.isEmpty();
        for (Path clip : clips) {
            Path track = audio.get(FilmCameraRecorder.numericName(clip.getFileName().toString()));
            if (track == null) {
                completeAudio = false;
                matchedAudio.clear();
                break;
            }
            matchedAudio.add(track);
        }
        return new ExportSource(clips, completeAudio ? List.copyOf(matchedAudio) : List.of());
    }

    /**
     * Builds the export and staging folders under the game directory, picks a free output name
     * now, writes ffconcat manifests and runs FFmpeg into a randomly named staging MP4. The output
     * file itself appears only when finish moves it there.
     */
    private static PreparedExport prepare(Minecraft minecraft, ExportSource source, String label) throws Exception {
        List<Path> clips = source.clips();
        Path root = minecraft.gameDirectory.toPath().resolve("Frame by Frame");
        Path exportFolder = root.resolve("exported frame by frame videos");
        Path stagingFolder = root.resolve(".export staging");
        Files.createDirectories(exportFolder);
        Files.createDirectories(stagingFolder);
        Path output = uniqueOutput(exportFolder, safeFileName(label));
        Path pending = stagingFolder.resolve(UUID.randomUUID() + ".mp4");
        Path videoManifest = Files.createTempFile(stagingFolder, ".fbf-video-", ".ffconcat");
        Path audioManifest = null;
        boolean prepared = false;
        try {
            writeManifest(videoManifest, clips);
            if (!source.audio().isEmpty()) {
                audioManifest = Files.createTempFile(stagingFolder, ".fbf-audio-", ".ffconcat");
                writeManifest(audioManifest, source.audio());
            }

            // Blocks the exporter thread until the native tools are ready.
            NativeMediaTools.Tools tools = NativeMediaTools.ensure().join();
            List<String> command = new ArrayList<>();
            // On non-Windows systems FFmpeg is started under nice -n 10 to lower its CPU priority.
            if (!isWindows()) command.addAll(List.of("nice", "-n", "10"));
            // The -r 16 before -i sets the input frame rate of the concatenated clips. -safe 0
            // allows the absolute paths written into the manifests. -nostdin keeps FFmpeg from
            // waiting on input, and -y overwrites.
            command.addAll(List.of(tools.ffmpeg().toString(), "-hide_banner", "-loglevel", "error",
                    "-nostdin", "-y", "-r", "16", "-f", "concat", "-safe", "0", "-i", videoManifest.toString()));
            if (audioManifest != null) {
                command.addAll(List.of("-f", "concat", "-safe", "0", "-i", audioManifest.toString()));
            }
            // Takes the first video stream of input 0 and, when an audio manifest exists, the
            // first audio stream of input 1.
            command.addAll(List.of("-map", "0:v:0"));
            if (audioManifest != null) command.addAll(List.of("-map", "1:a:0"));
            // Scales to fit inside 1920x1080 with nearest-neighbour sampling, keeping aspect, then
            // pads with centred black bars. For example, a 320x240 source becomes 1440x1080 with
            // (1920-1440)/2 = 240 px bars on each side. CRF 0 with libx264 encodes losslessly.
            command.addAll(List.of(
                    "-vf", "scale=1920:1080:force_original_aspect_ratio=decrease:flags=neighbor,pad=1920:1080:(ow-iw)/2:(oh-ih)/2:color=black",
                    "-fps_mode", "cfr", "-r", "16",
                    "-c:v", "libx264", "-preset", "ultrafast", "-crf", "0", "-pix_fmt", "yuv444p",
                    "-threads", "1", "-filter_threads", "1"));
            if (audioManifest != null) command.addAll(List.of("-c:a", "aac", "-b:a", "256k"));
            // faststart places the MP4 index at the front of the file.
            command.addAll(List.of("-movflags", "+faststart", pending.toString()));

            Files.deleteIfExists(pending);
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Output and errors share one stream, which is read to the end before waitFor so a
            // full pipe cannot stall FFmpeg; the text becomes the error message.
            String diagnostics = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            int exit = process.waitFor();
            // A zero exit code alone is not trusted; a missing or empty output also counts as
            // failure.
            if (exit != 0 || !Files.isRegularFile(pending) || Files.size(pending) == 0L) {
                throw new IOException(diagnostics.isBlank() ? "FFmpeg could not create the movie" : diagnostics);
            }
            PreparedExport result = new PreparedExport(pending, output, Files.size(pending));
            // Set only after the size is known, so the finally block keeps the staged file on
            // success and deletes it on any throw. The manifests are deleted either way.
            prepared = true;
            return result;
        } finally {
            Files.deleteIfExists(videoManifest);
            if (audioManifest != null)
                Files.deleteIfExists(audioManifest);
            if (!prepared)
                Files.deleteIfExists(pending);
        }
    }

    /**
     * A missing folder gives an empty list. The extension check ignores case, files whose
     * numericName is not positive are skipped, and order follows the numericName value rather than
     * alphabetical order.
     */
    private static List<Path> numberedFiles(Path folder, String extension) throws IOException {
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> stream = Files.list(folder)) {
            return stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(extension))
                    .filter(path -> FilmCameraRecorder.numericName(path.getFileName().toString()) > 0)
                    .sorted(Comparator.comparingInt(path -> FilmCameraRecorder.numericName(path.getFileName().toString())))
                    .toList();
        }
    }

    /**
     * If two files map to the same number, the later one in sorted order replaces the earlier.
     */
    private static Map<Integer, Path> numberedAudio(Path folder) throws IOException {
        Map<Integer, Path> result = new HashMap<>();
        for (Path path : numberedFiles(folder, ".ogg")) {
            result.put(FilmCameraRecorder.numericName(path.getFileName().toString()), path);
        }
        return result;
    }

    /**
     * Inside a quoted path, each single quote becomes '\'' (close the quote, add an escaped quote,
     * reopen it), so a file named it's.gif is written as 'it'\''s.gif'.
     */
    private static void writeManifest(Path manifest, List<Path> files) throws IOException {
        StringBuilder text = new StringBuilder("ffconcat version 1.0\n");
        for (Path file : files) {
            String escaped = file.toAbsolutePath().normalize().toString().replace("'", "'\\''");
            text.append("file '").append(escaped).append("'\n");
        }
        Files.writeString(manifest, text, StandardCharsets.UTF_8);
    }

    /**
     * Divides by 1024 until the value is below 1024 or the unit reaches TB. For example, 5,242,880
     * bytes gives 5120 KB, then 5.0 MB.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024L) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        do {
            value /= 1024.0;
            unit++;
        } while (value >= 1024.0 && unit < units.length - 1);
        return String.format(Locale.ROOT, "%.1f %s", value, units[unit]);
    }

    /**
     * Keeps one entry per reel id, and the first slot holding it wins; stacks without a reel id
     * are skipped. When two reels share a base label (ignoring case), each label gets the first 8
     * characters of its id appended.
     */
    private static List<ReelChoice> developedReels(Minecraft minecraft) {
        if (minecraft.player == null) return List.of();
        Map<UUID, ItemStack> films = new LinkedHashMap<>();
        for (int slot = 0; slot < minecraft.player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = minecraft.player.getInventory().getItem(slot);
            if (!FilmcraftItems.isDevelopedFilm(stack)) {
                continue;
            }
            VideoFilmItem.getReelId(stack).ifPresent(id -> films.putIfAbsent(id, stack));
        }

        Map<String, Integer> totals = new HashMap<>();
        for (Map.Entry<UUID, ItemStack> entry : films.entrySet()) {
            totals.merge(baseLabel(entry.getValue(), entry.getKey()).toLowerCase(Locale.ROOT), 1, Integer::sum);
        }
        List<ReelChoice> choices = new ArrayList<>();
        for (Map.Entry<UUID, ItemStack> entry : films.entrySet()) {
            String base = baseLabel(entry.getValue(), entry.getKey());
            String label = totals.getOrDefault(base.toLowerCase(Locale.ROOT), 0) > 1
                    ? base + " " + entry.getKey().toString().substring(0, 8) : base;
            choices.add(new ReelChoice(entry.getKey(), entry.getValue(), label));
        }
        return List.copyOf(choices);
    }

    /**
     * Uses a non-blank custom name as is; otherwise the hover name plus the first 8 characters of
     * the reel id.
     */
    private static String baseLabel(ItemStack film, UUID reelId) {
        Component customName = film.get(DataComponents.CUSTOM_NAME);
        if (customName != null && !customName.getString().isBlank()) return customName.getString();
        return film.getHoverName().getString() + " " + reelId.toString().substring(0, 8);
    }

    /**
     * Matches a label or a full UUID, ignoring case, then falls back to a custom name held by
     * exactly one reel. Two reels both named "Trip" get id-suffixed labels, so typing "Trip"
     * matches two names and returns null.
     */
    private static ReelChoice findChoice(List<ReelChoice> choices, String requested) {
        String value = requested.trim();
        for (ReelChoice choice : choices) {
            if (choice.label().equalsIgnoreCase(value) || choice.reelId().toString().equalsIgnoreCase(value)) {
                return choice;
            }
        }
        List<ReelChoice> named = choices.stream()
                .filter(reel -> {
                    Component name = reel.film().get(DataComponents.CUSTOM_NAME);
                    return name != null && name.getString().equalsIgnoreCase(value);
                })
                .toList();
        return named.size() == 1 ? named.getFirst() : null;
    }

    /**
     * Tries "Name.mp4", then "Name 2.mp4", "Name 3.mp4" and so on; the check happens only when the
     * export is prepared.
     */
    private static Path uniqueOutput(Path folder, String baseName) throws IOException {
        Path candidate = folder.resolve(baseName + ".mp4");
        int number = 2;
        while (Files.exists(candidate)) {
            candidate = folder.resolve(baseName + " " + number + ".mp4");
            number++;
        }
        return candidate;
    }

    /**
     * Replaces backslash, slash, colon, star, question mark, quote, angle brackets, pipe and
     * control characters with underscores, and falls back to a fixed name if nothing is left.
     */
    private static String safeFileName(String value) {
        String safe = value.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return safe.isBlank() ? "Frame by Frame video" : safe;
    }

    /**
     * Tries an atomic move first and falls back to a plain move when the file system cannot do
     * one.
     */
    private static void moveFinished(Path pending, Path output) throws IOException {
        try {
            Files.move(pending, output, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(pending, output);
        }
    }

    private static Path finish(PreparedExport prepared) throws IOException {
        moveFinished(prepared.stagedFile(), prepared.outputFile());
        return prepared.outputFile();
    }

    /**
     * A delete failure is only logged, so cancel and logout cleanup never throws.
     */
    private static void deleteStaged(PreparedExport prepared) {
        try {
            Files.deleteIfExists(prepared.stagedFile());
        } catch (IOException exception) {
            LOGGER.warn("Could not delete canceled Frame by Frame export {}", prepared.stagedFile(), exception);
        }
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * The file name is underlined and opens the finished video when clicked.
     */
    private static void showFinished(Path output) {
        Component file = Component.literal(output.getFileName().toString())
                .withStyle(ChatFormatting.UNDERLINE)
                .withStyle(style -> style.withClickEvent(new ClickEvent(
                        ClickEvent.Action.OPEN_FILE, output.toAbsolutePath().toString())));
        message(Component.literal("Export complete: ").withStyle(ChatFormatting.GREEN).append(file));
    }

    /**
     * Messages are silently dropped when no player exists.
     */
    private static void message(Component message) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) minecraft.player.displayClientMessage(message, false);
    }

    /**
     * The label is what the player types and sees in suggestions, and it also becomes the output
     * file name.
     */
    private record ReelChoice(UUID reelId, ItemStack film, String label) {}
    /**
     * Audio is either empty or holds one track per clip, in clip order.
     */
    private record ExportSource(List<Path> clips, List<Path> audio) {}
    /**
     * exactBytes is the staged file's size, shown to the player before confirming.
     */
    private record PreparedExport(Path stagedFile, Path outputFile, long exactBytes) {}
    private record PendingExport(UUID reelId, String label, PreparedExport prepared) {}
}
