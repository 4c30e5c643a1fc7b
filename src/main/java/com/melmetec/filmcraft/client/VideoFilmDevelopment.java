/*
 * Each check before the background work (player present, reel id known, reel folder found, at
 * least one numbered clip) ends the call with a chat message when it fails. The clip list and
 * output path are fixed on the calling thread, and the background task sends every message back
 * through minecraft.execute so chat is only touched on the client thread.
 */
package com.melmetec.filmcraft.client;

import com.melmetec.filmcraft.content.item.VideoFilmItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Combines a reel's recorded GIF clips into one developed GIF on the IO pool, off the render thread. */
public final class VideoFilmDevelopment {
    private VideoFilmDevelopment() {}

    /**
     * The color flag is passed unchanged to GifAppendService.combineClips.
     */
    public static void develop(ItemStack film, boolean color) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        // A reel stack without an id yet gets a gray notice rather than an error.
        UUID reelId = VideoFilmItem.getReelId(film).orElse(null);
        if (reelId == null) {
            minecraft.player.displayClientMessage(Component.literal("This reel is still synchronizing.")
                    .withStyle(ChatFormatting.GRAY), false);
            return;
        }
        Path reelFolder;
        try {
            reelFolder = RecordingStorage.findReelFolder(minecraft, reelId).orElse(null);
        } catch (IOException exception) {
            minecraft.player.displayClientMessage(Component.literal(
                    "Could not open this reel's recording folder: " + exception.getMessage())
                    .withStyle(ChatFormatting.RED), false);
            return;
        }
        if (reelFolder == null) {
            minecraft.player.displayClientMessage(Component.literal("No recorded clips found for this reel.")
                    .withStyle(ChatFormatting.RED), false);
            return;
        }
        File clipsFolder = reelFolder.resolve("recorded clips").toFile();
        // listFiles returns null when the folder is missing or unreadable, which the check below
        // treats the same as finding no clips.
        File[] numbered = clipsFolder.listFiles((directory, name) ->
                name.endsWith(".gif") && FilmCameraRecorder.numericName(name) > 0);
        if (numbered == null || numbered.length == 0) {
            minecraft.player.displayClientMessage(Component.literal("No recorded clips found for this reel.")
                    .withStyle(ChatFormatting.RED), false);
            return;
        }
        // Clips are ordered by the value numericName gives for each file name, not by the name
        // string.
        var clips = Arrays.stream(numbered)
                .sorted(Comparator.comparingInt(file -> FilmCameraRecorder.numericName(file.getName())))
                .toList();
        File output = reelFolder.resolve("developed.gif").toFile();
        // Passing true sends this progress note to the action bar instead of the chat log.
        minecraft.player.displayClientMessage(Component.literal("Developing video reel...")
                .withStyle(ChatFormatting.GRAY), true);
        // The content revision is touched and the reel announced only after combineClips returns,
        // since an exception skips both and reports the failure instead.
        Util.ioPool().execute(() -> {
            try {
                GifAppendService.combineClips(clips, output, color);
                RecordingStorage.touchContentRevision(reelFolder);
                ClientReelTransfer.announceWhenReady(reelId);
                minecraft.execute(() -> showSaved(minecraft, output, clips.size()));
            } catch (Exception exception) {
                // The player can be gone by the time the task finishes, so the failure message
                // checks for one again.
                minecraft.execute(() -> {
                    if (minecraft.player != null) {
                        minecraft.player.displayClientMessage(Component.literal(
                                "Failed to develop video reel: " + exception.getMessage()).withStyle(ChatFormatting.RED), false);
                    }
                });
            }
        });
    }

    /**
     * The file name is underlined and opens the developed file by its absolute path when clicked.
     */
    private static void showSaved(Minecraft minecraft, File file, int clips) {
        if (minecraft.player == null) {
            return;
        }
        Component fileName = Component.literal(file.getName()).withStyle(ChatFormatting.UNDERLINE)
                .withStyle(style -> style.withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_FILE, file.getAbsolutePath())));
        minecraft.player.displayClientMessage(Component.literal("Developed reel: ").append(fileName)
                .append(Component.literal(" (" + clips + " clips)").withStyle(ChatFormatting.GRAY)), false);
    }
}
