/*
 * A video film reel whose colour and audio options are fixed per item and whose per-stack state
 * lives in custom data: a reel UUID, a used-frame count capped at 3840, and an optional
 * interplanar video record. Reel ids are created lazily, either on server inventory ticks or on
 * use, and using the reel opens the rename menu for its inventory slot. All frame arithmetic
 * treats 16 reel frames as one second, so 3840 frames is the 4:00 shown in the tooltip. Storing an
 * interplanar video marks the reel as fully used.
 */
package com.melmetec.filmcraft.content.item;

import io.github.mortuusars.exposure.PlatformHelper;
import io.github.mortuusars.exposure.world.inventory.ItemRenameMenu;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public final class VideoFilmItem extends Item {
    private static final String REEL_ID = "FilmcraftReelId";
    private static final String USED_FRAMES = "FilmcraftUsedFrames";
    private static final String INTERPLANAR_VIDEO = "FrameByFrameInterplanarVideo";
    private static final String INTERPLANAR_URL = "Url";
    private static final String INTERPLANAR_PIXELIZED = "Pixelized";
    private static final String INTERPLANAR_AUDIO = "Audio";

    private final boolean color;
    private final boolean audio;

    /**
     * Defaults to a reel without an audio track.
     */
    public VideoFilmItem(final boolean color, final Properties properties) {
        this(color, false, properties);
    }

    public VideoFilmItem(final boolean color, final boolean audio, final Properties properties) {
        super(properties);
        this.color = color;
        this.audio = audio;
    }

    public boolean isColor() {
        return this.color;
    }

    public boolean hasAudioTrack() {
        return this.audio;
    }

    /**
     * Combines both flags, for example audio plus colour gives "AC" and neither gives "BW".
     */
    public String reelPrefix() {
        if (this.audio) {
            return this.color ? "AC" : "ABW";
        }
        return this.color ? "C" : "BW";
    }

    /**
     * A missing, blank or malformed stored id all give an empty result.
     */
    public static Optional<UUID> getReelId(final ItemStack stack) {
        final CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        final String stored = data.copyTag().getString(REEL_ID);
        if (!stored.isBlank()) {
            try {
                return Optional.of(UUID.fromString(stored));
            } catch (final IllegalArgumentException ignored) {
                // A malformed stored id is treated as absent.
            }
        }
        return Optional.empty();
    }

    /**
     * Writes a fresh random id into the stack when none can be read, so calling it mutates the
     * stack and callers on the server must sync the inventory.
     */
    public static UUID getOrCreateReelId(final ItemStack stack) {
        final Optional<UUID> stored = getReelId(stack);
        if (stored.isPresent()) {
            return stored.get();
        }

        final UUID id = UUID.randomUUID();
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString(REEL_ID, id.toString()));
        return id;
    }

    public static void setReelId(final ItemStack stack, final UUID id) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString(REEL_ID, id.toString()));
    }

    @Override
    public void inventoryTick(
            final ItemStack stack,
            final Level level,
            final Entity entity,
            final int slotId,
            final boolean isSelected
    ) {
        super.inventoryTick(stack, level, entity, slotId, isSelected);
        // Assigns an id once, on the server only. It then marks the inventory changed and
        // broadcasts the open menu so the client copy receives the new custom data.
        if (!level.isClientSide && getReelId(stack).isEmpty()) {
            getOrCreateReelId(stack);
            if (entity instanceof ServerPlayer serverPlayer) {
                serverPlayer.getInventory().setChanged();
                serverPlayer.containerMenu.broadcastChanges();
            }
        }
    }

    public static int getUsedFrames(final ItemStack stack) {
        final CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // getInt yields 0 when the key is absent, so a new reel reads as unused.
        return data.copyTag().getInt(USED_FRAMES);
    }

    public static void setUsedFrames(final ItemStack stack, final int frames) {
        // Keeps the stored count within the reel length, for example -5 becomes 0 and 5000 becomes
        // 3840.
        final int clamped = Math.max(0, Math.min(3840, frames));
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(USED_FRAMES, clamped));
    }

    public static int getRemainingFrames(final ItemStack stack) {
        return 3840 - getUsedFrames(stack);
    }

    public static int getRemainingOutputFrames(final ItemStack stack, final int framesPerSecond) {
        final int fps = Math.max(1, framesPerSecond);
        // Converts the remaining reel frames at 16 per second into frames at the given output
        // rate, truncating. For example, 1600 remaining at 24 fps gives 2400. A rate below 1 is
        // treated as 1.
        return getRemainingFrames(stack) * fps / 16;
    }

    public static int capacityForOutputFrames(final int outputFrames, final int framesPerSecond) {
        final int fps = Math.max(1, framesPerSecond);
        // The inverse of the conversion above, rounded up so the reel space covers the whole
        // output. For example, 100 frames at 24 fps gives ceil(66.67) = 67 reel frames.
        return Math.max(0, (int) Math.ceil(outputFrames * 16.0 / fps));
    }

    public static int getRemainingSeconds(final ItemStack stack) {
        // A full reel of 3840 frames gives 240 seconds.
        return getRemainingFrames(stack) / 16;
    }

    public static Optional<InterplanarVideo> getInterplanarVideo(final ItemStack stack) {
        final CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        final CompoundTag root = data.copyTag();
        if (!root.contains(INTERPLANAR_VIDEO)) {
            return Optional.empty();
        }

        final CompoundTag tag = root.getCompound(INTERPLANAR_VIDEO);
        final String url = tag.getString(INTERPLANAR_URL);
        // A stored URL that no longer passes validation is reported as absent rather than raising
        // an error.
        if (!isSupportedInterplanarUrl(url)) {
            return Optional.empty();
        }

        return Optional.of(new InterplanarVideo(
                url,
                tag.getBoolean(INTERPLANAR_PIXELIZED),
                tag.getBoolean(INTERPLANAR_AUDIO)
        ));
    }

    public static void setInterplanarVideo(
            final ItemStack stack,
            final String url,
            final boolean pixelized,
            final boolean audio
    ) {
        // Validates before touching the stack, so a rejected URL leaves the stack unchanged.
        if (!isSupportedInterplanarUrl(url)) {
            throw new IllegalArgumentException("Unsupported Interplanar Projector URL");
        }

        CustomData.update(DataComponents.CUSTOM_DATA, stack, root -> {
            final CompoundTag tag = new CompoundTag();
            tag.putString(INTERPLANAR_URL, url.trim());
            tag.putBoolean(INTERPLANAR_PIXELIZED, pixelized);
            tag.putBoolean(INTERPLANAR_AUDIO, audio);
            root.put(INTERPLANAR_VIDEO, tag);
        });
        // Setting the used frames to the full length leaves 0 remaining frames.
        setUsedFrames(stack, 3840);
    }

    public static boolean isSupportedInterplanarUrl(final String value) {
        // Rejects null, blank, over-long values and any value containing line breaks before
        // parsing.
        if (value == null || value.isBlank() || value.length() > 2048 || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
            return false;
        }

        try {
            // Spaces are encoded before parsing, and URI.create throws IllegalArgumentException on
            // bad syntax, which is caught below. An http or https scheme and a non-blank host are
            // both required.
            final URI uri = URI.create(value.trim().replace(" ", "%20"));
            if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())) {
                return false;
            }
            return uri.getHost() != null && !uri.getHost().isBlank();
        } catch (final IllegalArgumentException exception) {
            return false;
        }
    }

    public record InterplanarVideo(String url, boolean pixelized, boolean audio) {
    }

    @Override
    public InteractionResultHolder<ItemStack> use(final Level level, final Player player, final InteractionHand hand) {
        final ItemStack stack = player.getItemInHand(hand);

        // Sneaking passes, so the use is left to other handlers.
        if (player.isShiftKeyDown()) {
            return InteractionResultHolder.pass(stack);
        }

        if (player instanceof final ServerPlayer serverPlayer) {
            if (getReelId(stack).isEmpty()) {
                getOrCreateReelId(stack);
                serverPlayer.getInventory().setChanged();
            }

            // Runs after the id is written, so the held stack already carries it. The match is
            // exact on item, count and components, and the first matching slot in inventory order
            // is used. When no slot matches, no menu opens.
            final int slot = getMatchingSlotInInventory(player, stack);
            if (slot >= 0) {
                final SimpleMenuProvider provider = new SimpleMenuProvider(
                        (containerId, inventory, menuPlayer) -> new ItemRenameMenu(containerId, inventory, slot),
                        stack.getHoverName()
                );

                // The slot index is written to the buffer so the client can build the same rename
                // menu.
                PlatformHelper.openMenu(serverPlayer, provider, buffer -> buffer.writeInt(slot));
            }
        }

        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public void appendHoverText(
            final ItemStack stack,
            final TooltipContext context,
            final List<Component> tooltip,
            final TooltipFlag tooltipFlag
    ) {
        // Used frames become whole seconds, for example 1600 frames gives 100 seconds, shown as
        // "1:40/4:00".
        final int used = getUsedFrames(stack) / 16;
        final Component filmLabel = Component.literal("Film: ").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(formatTime(used) + "/4:00").withStyle(ChatFormatting.GRAY));

        tooltip.add(filmLabel);
        tooltip.add(Component.translatable("item.exposure.film_roll.tooltip.renaming"));
    }

    private static String formatTime(final int seconds) {
        final int safe = Math.max(0, seconds);
        // Locale.ROOT keeps the digit format independent of the player's locale. Negative input is
        // shown as 0:00.
        return String.format(Locale.ROOT, "%d:%02d", safe / 60, safe % 60);
    }

    private static int getMatchingSlotInInventory(final Player player, final ItemStack stack) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (ItemStack.matches(player.getInventory().getItem(slot), stack)) {
                return slot;
            }
        }
        return -1;
    }
}
