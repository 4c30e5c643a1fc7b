/*
 * Records how long a developed video reel plays and lets a player rename the reel through the
 * shared item rename menu, opened on the inventory slot that holds the reel. The duration is
 * stored as a nanosecond long in the stack's custom data. When no duration is stored, it is
 * derived from the used frame count. The tooltip rounds the duration up to whole seconds and
 * prints it as minutes and seconds.
 */
package com.melmetec.filmcraft.content.item;

import io.github.mortuusars.exposure.PlatformHelper;
import io.github.mortuusars.exposure.world.inventory.ItemRenameMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public final class DevelopedVideoFilmItem extends Item {
	/**
	 * Custom data key for the stored duration in nanoseconds.
	 */
	private static final String DURATION_NANOS = "FrameByFrameVideoDurationNanos";

	public DevelopedVideoFilmItem(final Properties properties) {
		super(properties);
	}

	public static void setDurationNanos(final ItemStack developedVideo, final long durationNanos) {
		// Negative input is stored as 0, so this setter never writes a negative duration.
		final long safeDuration = Math.max(0L, durationNanos);
		CustomData.update(DataComponents.CUSTOM_DATA, developedVideo, tag ->
				tag.putLong(DURATION_NANOS, safeDuration));
	}

	public static long getDurationNanos(final ItemStack developedVideo) {
		final CompoundTag tag = developedVideo.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		// A stored value always wins. Otherwise, for example, 32 used frames give 32 *
		// 1_000_000_000 / 16 = 2_000_000_000 ns, which is two seconds, and a negative frame count
		// counts as zero.
		if (tag.contains(DURATION_NANOS))
			return Math.max(0L, tag.getLong(DURATION_NANOS));

		// Fall back to the used frame count played back at 16 frames per second
		return Math.max(0, VideoFilmItem.getUsedFrames(developedVideo)) * 1_000_000_000L / 16L;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(final Level level, final Player player, final InteractionHand hand) {
		final ItemStack stack = player.getItemInHand(hand);
		if (player instanceof final ServerPlayer serverPlayer) {
			// A reel without an id gets one here, and the inventory and open menu are marked
			// changed so the client receives the new id.
			if (VideoFilmItem.getReelId(stack).isEmpty()) {
				VideoFilmItem.getOrCreateReelId(stack);
				serverPlayer.getInventory().setChanged();
				serverPlayer.containerMenu.broadcastChanges();
			}

			// The rename menu is addressed by inventory slot, so if the held stack can't be found
			// in the inventory, nothing opens.
			final int slot = getMatchingSlotInInventory(player, stack);
			if (slot < 0)
				return super.use(level, player, hand);

			final SimpleMenuProvider menuProvider = new SimpleMenuProvider(
					(containerId, inventory, opener) -> new ItemRenameMenu(containerId, inventory, slot),
					Component.translatable("gui.exposure.item_rename.title")
			);
			// The slot is written to the buffer so the menu on the client targets the same slot as
			// the server-side ItemRenameMenu.
			PlatformHelper.openMenu(serverPlayer, menuProvider, buf -> buf.writeInt(slot));
			return InteractionResultHolder.success(stack);
		}

		return super.use(level, player, hand);
	}

	@Override
	public void appendHoverText(final ItemStack developedVideo, final Item.TooltipContext context, final List<Component> tooltipComponents, final TooltipFlag tooltipFlag) {
		final long durationNanos = getDurationNanos(developedVideo);
		// Rounds up to whole seconds, so 1_500_000_000 ns becomes (1_500_000_000 + 999_999_999) /
		// 1_000_000_000 = 2 and shows as 0:02; only a zero duration shows 0:00.
		final long durationSeconds = durationNanos <= 0L ? 0L : Math.max(1L, (durationNanos + 999_999_999L) / 1_000_000_000L);
		tooltipComponents.add(Component.literal(formatTime(durationSeconds)).withStyle(ChatFormatting.GRAY));
		tooltipComponents.add(Component.translatable("item.exposure.film_roll.tooltip.renaming"));
	}

	private static int getMatchingSlotInInventory(final Player player, final ItemStack itemStack) {
		for (int i = 0; i < player.getInventory().getContainerSize(); ++i) {
			// Returns the first slot whose stack is this same instance or is equal to it by
			// equals, scanning every container slot of the inventory; returns -1 if no slot
			// matches.
			if (player.getInventory().getItem(i) == itemStack || player.getInventory().getItem(i).equals(itemStack))
				return i;
		}
		return -1;
	}

	private static String formatTime(final long totalSeconds) {
		final long clampedSeconds = Math.max(0L, totalSeconds);
		// For example, 75 seconds gives 1 minute and 15 seconds, formatted as 1:15; minutes are
		// not capped, so 3600 seconds prints 60:00.
		final long minutes = clampedSeconds / 60L;
		final long seconds = clampedSeconds % 60L;
		return String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
	}
}
