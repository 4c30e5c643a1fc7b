/*
 * Handles anvil updates so that two developed video film reels, both finalized by the video
 * splicer, merge into one. The output copies the first stack's component patch and becomes color
 * film if either input is color. It takes the trimmed anvil name if one is given, and gets a reel
 * id derived deterministically from both input ids and that name. Custom data on the output
 * records both source reel ids, and the output is marked finalized. request reads that record
 * back, and returns empty when the stack is not developed film, has no record, or has a missing or
 * malformed id.
 */
package com.melmetec.filmcraft.content;

import com.melmetec.filmcraft.content.blockentity.VideoSplicerBlockEntity;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.AnvilUpdateEvent;

/// Combines only two splicer-finalized developed reels and marks the result as already finalized.
public final class EditedFilmAnvilCombination {
    private static final String COMBINATION_TAG = "FrameByFrameAnvilCombination";
    private static final String FIRST_REEL_TAG = "FirstReel";
    private static final String SECOND_REEL_TAG = "SecondReel";

    private EditedFilmAnvilCombination() {
    }

    @SubscribeEvent
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        ItemStack first = event.getLeft();
        ItemStack second = event.getRight();
        // Returning without setting an output leaves this event's result unchanged for other
        // handling.
        if (!isEditedDevelopedFilm(first) || !isEditedDevelopedFilm(second)) {
            return;
        }

        UUID firstReel = VideoFilmItem.getReelId(first).orElse(null);
        UUID secondReel = VideoFilmItem.getReelId(second).orElse(null);
        if (firstReel == null || secondReel == null) {
            return;
        }

        // Color wins: color plus black-and-white gives color, and only two black-and-white reels
        // give black-and-white.
        boolean color = first.is(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get())
                || second.is(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get());
        ItemStack output = new ItemStack(color
                ? FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get()
                : FilmcraftItems.DEVELOPED_BLACK_AND_WHITE_VIDEO_FILM.get());
        // Only the first stack's components carry over; the reel id, name and custom data written
        // below replace or extend them.
        output.applyComponents(first.getComponentsPatch());

        // A null or blank name adds no custom name, so any name inside the first stack's patch
        // remains. Example: "  Intro " becomes "Intro".
        String outputName = event.getName() == null ? "" : event.getName().trim();
        if (!outputName.isEmpty()) {
            output.set(DataComponents.CUSTOM_NAME, Component.literal(outputName));
        }

        // The same ordered pair and name always yield the same id; swapping the inputs or changing
        // the name yields a different one.
        UUID outputReel = combinedReelId(firstReel, secondReel, outputName);
        VideoFilmItem.setReelId(output, outputReel);
        CustomData.update(DataComponents.CUSTOM_DATA, output, root -> {
            CompoundTag combination = new CompoundTag();
            combination.putString(FIRST_REEL_TAG, firstReel.toString());
            combination.putString(SECOND_REEL_TAG, secondReel.toString());
            root.put(COMBINATION_TAG, combination);
        });
        // Marking the output finalized lets it pass isEditedDevelopedFilm and be combined again.
        VideoSplicerBlockEntity.markFinalized(output);

        event.setOutput(output);
        // Costs 2 experience levels and consumes one item from the right slot.
        event.setCost(2);
        event.setMaterialCost(1);
    }

    public static Optional<Request> request(ItemStack stack) {
        if (!FilmcraftItems.isDevelopedFilm(stack)) {
            return Optional.empty();
        }

        // copyTag is read only here; the stack itself is not modified.
        CompoundTag root = stack.getOrDefault(
                DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!root.contains(COMBINATION_TAG)) {
            return Optional.empty();
        }

        CompoundTag combination = root.getCompound(COMBINATION_TAG);
        try {
            // A missing or malformed reel string makes UUID.fromString throw, and the catch turns
            // that into an empty result.
            UUID output = VideoFilmItem.getReelId(stack).orElse(null);
            UUID first = UUID.fromString(combination.getString(FIRST_REEL_TAG));
            UUID second = UUID.fromString(combination.getString(SECOND_REEL_TAG));
            return output == null ? Optional.empty() : Optional.of(new Request(output, first, second));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    private static boolean isEditedDevelopedFilm(ItemStack stack) {
        return FilmcraftItems.isDevelopedFilm(stack)
                && VideoSplicerBlockEntity.isFinalized(stack);
    }

    private static UUID combinedReelId(UUID first, UUID second, String outputName) {
        String identity = "frame-by-frame-anvil:" + first + ":" + second + ":" + outputName;
        // nameUUIDFromBytes yields a name-based UUID from the UTF-8 bytes of the identity string.
        return UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Source reel ids in anvil order, plus the id given to the combined reel.
     */
    public record Request(UUID outputReel, UUID firstReel, UUID secondReel) {
    }
}
