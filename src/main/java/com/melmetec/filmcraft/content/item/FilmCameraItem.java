/*
 * A camera item that records onto video film instead of taking photos: it overrides the base
 * camera's use, activation, release and tick paths so the camera is left inactive and never
 * reports that it can take a photo. Its attachment list replaces the film slot with one that
 * accepts only VideoFilmItem, and it reuses the flash slot for a note block. Frame-by-frame video
 * settings are read from and written to the stack's custom data, and they are clamped to fixed
 * ranges on both read and write. Sneak-use, right-clicks inside the inventory and a camera stand
 * each open VideoCameraAttachmentsMenu after the timer is stopped, the shutter closed and the
 * camera marked disassembled. On the server, a loaded video film is given a reel id if it lacks
 * one.
 */
package com.melmetec.filmcraft.content.item;

import com.melmetec.filmcraft.content.FilmcraftSounds;
import com.melmetec.filmcraft.world.inventory.VideoCameraAttachmentsMenu;

import io.github.mortuusars.exposure.PlatformHelper;
import io.github.mortuusars.exposure.world.entity.CameraHolder;
import io.github.mortuusars.exposure.world.entity.CameraStandEntity;
import io.github.mortuusars.exposure.world.item.camera.Attachment;
import io.github.mortuusars.exposure.world.item.camera.CameraItem;
import io.github.mortuusars.exposure.world.item.camera.ShutterState;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public class FilmCameraItem extends CameraItem {
	/**
	 * Custom data key holding the nested video settings compound.
	 */
	private static final String VIDEO_SETTINGS = "FrameByFrameVideoSettings";
	/**
	 * Uses the same id, component, capacity and sounds as the base film attachment, but accepts
	 * only stacks whose item is a VideoFilmItem.
	 */
	private static final Attachment<VideoFilmItem> VIDEO_FILM_ATTACHMENT = new Attachment<>(
			Attachment.FILM.id(),
			Attachment.FILM.component(),
			stack -> stack.getItem() instanceof VideoFilmItem,
			VideoFilmItem.class,
			Attachment.FILM.maxCount(),
			Attachment.FILM.insertedSound(),
			Attachment.FILM.removedSound()
	);
	/**
	 * Reuses the flash attachment's id, component and sounds and accepts only a single note block,
	 * so the audio attachment occupies the flash slot.
	 */
	private static final Attachment<Item> AUDIO_ATTACHMENT = new Attachment<>(
			Attachment.FLASH.id(),
			Attachment.FLASH.component(),
			stack -> stack.is(Items.NOTE_BLOCK),
			Item.class,
			() -> 1,
			Attachment.FLASH.insertedSound(),
			Attachment.FLASH.removedSound()
	);

	public FilmCameraItem(final Properties properties) {
		super(properties);
	}

	public static VideoSettings getVideoSettings(final ItemStack camera) {
		final CompoundTag data = camera.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		final CompoundTag settings = data.getCompound(VIDEO_SETTINGS);
		// Missing keys fall back to 16 fps, focal length 18 and 10 timer seconds; a missing
		// Composition reads as 0 and missing booleans read as false.
		final int framesPerSecond = settings.contains("FramesPerSecond") ? settings.getInt("FramesPerSecond") : 16;
		final int focalLength = settings.contains("FocalLength") ? settings.getInt("FocalLength") : 18;
		final int timerSeconds = settings.contains("TimerSeconds") ? settings.getInt("TimerSeconds") : 10;

		// Composition is folded into 0..2 with floorMod, so -1 becomes 2. The other numbers are
		// clamped, so 30 fps reads as 16 and a focal length of 5 reads as 18.
		return new VideoSettings(
				Math.floorMod(settings.getInt("Composition"), 3),
				clamp(framesPerSecond, 1, 16),
				clamp(focalLength, 18, 200),
				settings.getBoolean("TimerActive"),
				clamp(timerSeconds, 1, 60),
				settings.getBoolean("SingleShot")
		);
	}

	public static void setVideoSettings(final ItemStack camera, final VideoSettings settings) {
		// Clamping before the write keeps stored values inside the same ranges that
		// getVideoSettings enforces.
		final VideoSettings clamped = settings.clamped();
		CustomData.update(DataComponents.CUSTOM_DATA, camera, data -> {
			// A fresh compound replaces the whole settings entry, so any other keys stored under
			// it are dropped.
			final CompoundTag videoSettings = new CompoundTag();
			videoSettings.putInt("Composition", clamped.composition());
			videoSettings.putInt("FramesPerSecond", clamped.framesPerSecond());
			videoSettings.putInt("FocalLength", clamped.focalLength());
			videoSettings.putBoolean("TimerActive", clamped.timerActive());
			videoSettings.putInt("TimerSeconds", clamped.timerSeconds());
			videoSettings.putBoolean("SingleShot", clamped.singleShot());
			data.put(VIDEO_SETTINGS, videoSettings);
		});
	}

	private static int clamp(final int value, final int minimum, final int maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	/**
	 * Once clamped, composition is an index in 0..2, framesPerSecond is in 1..16, focalLength is
	 * in 18..200 and timerSeconds is in 1..60.
	 */
	public record VideoSettings(
			int composition,
			int framesPerSecond,
			int focalLength,
			boolean timerActive,
			int timerSeconds,
			boolean singleShot
	) {
		public VideoSettings clamped() {
			return new VideoSettings(
					Math.floorMod(composition, 3),
					clamp(framesPerSecond, 1, 16),
					clamp(focalLength, 18, 200),
					timerActive,
					clamp(timerSeconds, 1, 60),
					singleShot
			);
		}
	}

	/**
	 * The order is video film, note block audio, then the base lens and filter attachments.
	 */
	protected List<Attachment<?>> defineAttachments() {
		return List.of(VIDEO_FILM_ATTACHMENT, AUDIO_ATTACHMENT, Attachment.LENS, Attachment.FILTER);
	}

	public Attachment<?> getFilmAttachment() {
		return VIDEO_FILM_ATTACHMENT;
	}

	public boolean isInSelfieMode(final ItemStack camera) {
		return false;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(final Level level, final Player player, final InteractionHand hand) {
		final ItemStack itemInHand = player.getItemInHand(hand);

		// Sneaking opens the attachments menu for the slot of the hand that was used, instead of
		// using the camera.
		if (player.isSecondaryUseActive() || player.isShiftKeyDown()) {
			// Slot 40 is the offhand slot in the player inventory
			final int cameraSlot = hand == InteractionHand.OFF_HAND ? Inventory.SLOT_OFFHAND : player.getInventory().selected;
			return openVideoCameraAttachments(player, cameraSlot, false);
		}

		// Without video film the use fails and shows an action-bar message; with film loaded, the
		// use is consumed and nothing else happens here.
		if (!(getLoadedFilm(itemInHand).getItem() instanceof VideoFilmItem)) {
			player.displayClientMessage(Component.literal("Load Color or Black & White Video Film first."), true);
			return InteractionResultHolder.fail(itemInHand);
		}

		return InteractionResultHolder.consume(itemInHand);
	}

	public InteractionResultHolder<ItemStack> activateOnStand(final Player player, final ItemStack camera, final CameraStandEntity standEntity) {
		// Only the server assigns a missing reel id and places the camera on the stand, but both
		// sides leave the camera inactive.
		if (!player.level().isClientSide) {
			ensureLoadedFilmId(camera, player);
			standEntity.setCamera(camera);
		}
		setActive(camera, false);
		return InteractionResultHolder.consume(camera);
	}

	/**
	 * Activation by a holder only forces the camera inactive; release and tick below do the same,
	 * and tick returns false.
	 */
	public InteractionResultHolder<ItemStack> activate(final Entity entityHolding, final ItemStack camera) {
		setActive(camera, false);
		return InteractionResultHolder.consume(camera);
	}

	@Override
	public InteractionResultHolder<ItemStack> release(final CameraHolder cameraHolder, final ItemStack camera) {
		setActive(camera, false);
		return InteractionResultHolder.consume(camera);
	}

	public boolean tick(final CameraHolder cameraHolder, final ItemStack camera) {
		setActive(camera, false);
		return false;
	}

	public boolean canTakePhoto(final CameraHolder cameraHolder, final ItemStack camera) {
		return false;
	}

	@Override
	public boolean overrideOtherStackedOnMe(final ItemStack stack,
										 final ItemStack other,
										 final Slot slot,
										 final ClickAction action,
										 final Player player,
										 final SlotAccess access) {
		// A right-click with an empty cursor on a camera in the player's own inventory opens the
		// attachments menu for that slot and returns true to take over the click; any other click
		// goes to the base behaviour.
		if (action == ClickAction.SECONDARY && other.isEmpty() && slot.container instanceof Inventory)
			openCameraAttachmentsFromInventory(player, slot.getContainerSlot());
		else
			return super.overrideOtherStackedOnMe(stack, other, slot, action, player, access);
		return true;
	}

	@Override
	public boolean overrideStackedOnOther(final ItemStack camera,
									   final Slot slot,
									   final ClickAction action,
									   final Player player) {
		// When a carried camera is right-clicked onto a player inventory slot, the menu opens for
		// the camera's inventory slot if one is found; otherwise the base behaviour runs.
		if (action == ClickAction.SECONDARY && slot.container instanceof Inventory) {
			final int cameraSlot = findCameraSlot(player, camera);
			if (cameraSlot >= 0)
				openCameraAttachmentsFromInventory(player, cameraSlot);
			else
				return super.overrideStackedOnOther(camera, slot, action, player);
			return true;
		}
		return super.overrideStackedOnOther(camera, slot, action, player);
	}

	private void openCameraAttachmentsFromInventory(final Player player, final int slot) {
		openVideoCameraAttachments(player, slot, true);
	}

	public InteractionResultHolder<ItemStack> openVideoCameraAttachments(final Player player, final int slot, final boolean fromInventory) {
		// Before any state changes, an out-of-range slot fails with an empty stack, and a slot
		// that doesn't hold a FilmCameraItem fails with that slot's stack.
		if (slot < 0 || slot >= player.getInventory().getContainerSize())
			return InteractionResultHolder.fail(ItemStack.EMPTY);

		final ItemStack camera = player.getInventory().getItem(slot);
		if (!(camera.getItem() instanceof FilmCameraItem))
			return InteractionResultHolder.fail(camera);

		// Before the menu opens, the camera gets an id, its timer is stopped, its shutter is
		// closed, and it is marked inactive and disassembled, so it cannot keep running while its
		// parts are edited.
		getOrCreateId(camera);
		getTimer().stop(camera);
		getShutter().setState(camera, ShutterState.CLOSED);
		setActive(camera, false);
		setDisassembled(camera, true);

		if (player instanceof final ServerPlayer serverPlayer) {
			final MenuProvider menuProvider = new MenuProvider() {
				@Override
				public Component getDisplayName() {
					// The menu title is the custom name if the stack has one, and the literal
					// "Video Camera" otherwise.
					return camera.get(DataComponents.CUSTOM_NAME) != null ? camera.getHoverName() : Component.literal("Video Camera");
				}

				@Override
				public AbstractContainerMenu createMenu(final int containerId, final Inventory menuInventory, final Player menuPlayer) {
					return new VideoCameraAttachmentsMenu(containerId, menuInventory, slot, fromInventory);
				}
			};
			// The slot and then fromInventory are written in this order, matching the two values
			// passed to VideoCameraAttachmentsMenu on the server.
			PlatformHelper.openMenu(serverPlayer, menuProvider, buf -> {
				buf.writeInt(slot);
				buf.writeBoolean(fromInventory);
			});
			// Passing null as the player to playSound sends the sound to every nearby player,
			// including the one who opened the menu.
			player.level().playSound(null, player.blockPosition(), FilmcraftSounds.CAMERA_LOADING.get(), SoundSource.PLAYERS, 1f, 1f);
		}

		return InteractionResultHolder.success(camera);
	}

	public InteractionResult openVideoCameraAttachments(final Player player, final CameraStandEntity standEntity) {
		final ItemStack camera = standEntity.getCamera();
		// Fails if the stand holds no FilmCameraItem or if the stand rejects this player.
		if (!(camera.getItem() instanceof FilmCameraItem) || !standEntity.canUse(player))
			return InteractionResult.FAIL;

		getOrCreateId(camera);
		getTimer().stop(camera);
		getShutter().setState(camera, ShutterState.CLOSED);
		setActive(camera, false);
		setDisassembled(camera, true);

		if (player instanceof final ServerPlayer serverPlayer) {
			// The stand's entity id is encoded into the same int that otherwise carries a slot, so
			// the menu and buffer target the stand; fromInventory is always false on this path.
			final int cameraTarget = VideoCameraAttachmentsMenu.encodeStandTarget(standEntity.getId());
			final MenuProvider menuProvider = new MenuProvider() {
				@Override
				public Component getDisplayName() {
					return camera.get(DataComponents.CUSTOM_NAME) != null ? camera.getHoverName() : Component.literal("Video Camera");
				}

				@Override
				public AbstractContainerMenu createMenu(final int containerId, final Inventory menuInventory, final Player menuPlayer) {
					return new VideoCameraAttachmentsMenu(containerId, menuInventory, cameraTarget, false);
				}
			};
			PlatformHelper.openMenu(serverPlayer, menuProvider, buf -> {
				buf.writeInt(cameraTarget);
				buf.writeBoolean(false);
			});
			player.level().playSound(null, standEntity.blockPosition(), FilmcraftSounds.CAMERA_LOADING.get(), SoundSource.PLAYERS, 1f, 1f);
			standEntity.forceUpdate();
		}

		// sidedSuccess gives SUCCESS on the client and CONSUME on the server.
		return InteractionResult.sidedSuccess(player.level().isClientSide);
	}

	private int findCameraSlot(final Player player, final ItemStack camera) {
		final Inventory inventory = player.getInventory();
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			// The first pass matches the same stack instance; if that fails, the second pass takes
			// the first FilmCameraItem anywhere in the inventory, which may be a different camera.
			if (inventory.getItem(i) == camera)
				return i;
		}
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			if (inventory.getItem(i).getItem() instanceof FilmCameraItem)
				return i;
		}
		return -1;
	}

	@Override
	public void appendHoverText(final ItemStack stack,
								final Item.TooltipContext context,
								final List<Component> tooltip,
								final TooltipFlag flag) {
		super.appendHoverText(stack, context, tooltip, flag);
	}

	public float getScaleOnStand() {
		return 0.95f;
	}

	@Override
	public void inventoryTick(final ItemStack stack,
							  final Level level,
							  final Entity entity,
							  final int slotId,
							  final boolean isSelected) {
		// Runs only on the server and only for cameras that carry the film attachment component.
		if (level.isClientSide || !stack.has(VIDEO_FILM_ATTACHMENT.component()))
			return;

		final ItemStack loadedFilm = getLoadedFilm(stack);
		// A video film only gets a reel id if it is missing one. Any other non-empty film is
		// removed from the camera and returned to the player's inventory, or dropped if it doesn't
		// fit.
		if (loadedFilm.getItem() instanceof VideoFilmItem)
			ensureLoadedFilmId(stack, entity instanceof final Player player ? player : null);
		else if (!loadedFilm.isEmpty()) {
			// The camera's film slot is cleared before the film is handed back, so the film does
			// not also stay in the camera.
			setLoadedFilm(stack, ItemStack.EMPTY);
			if (entity instanceof final Player player && !player.getInventory().add(loadedFilm))
				player.drop(loadedFilm, false);
		}
	}

	private void ensureLoadedFilmId(final ItemStack camera, final Player player) {
		final ItemStack loadedFilm = getLoadedFilm(camera);
		// Does nothing unless the loaded film is a VideoFilmItem that has no reel id.
		if (!(loadedFilm.getItem() instanceof VideoFilmItem) || VideoFilmItem.getReelId(loadedFilm).isPresent())
			return;

		VideoFilmItem.getOrCreateReelId(loadedFilm);
		// The film was read through getCopy, so the new id reaches the camera only when the stack
		// is written back here.
		setLoadedFilm(camera, loadedFilm);
		if (player instanceof final ServerPlayer serverPlayer) {
			serverPlayer.getInventory().setChanged();
			serverPlayer.containerMenu.broadcastChanges();
		}
	}

	public ItemStack getLoadedFilm(final ItemStack camera) {
		return getFilmAttachment().get(camera).getCopy();
	}

	public void setLoadedFilm(final ItemStack camera, final ItemStack film) {
		getFilmAttachment().set(camera, film);
	}

	public static boolean hasLight(final ItemStack camera) {
		return hasAudioAttachment(camera);
	}

	public static boolean hasAudioAttachment(final ItemStack camera) {
		// Returns false when the flash-slot attachment is empty or holds anything other than a
		// note block.
		return AUDIO_ATTACHMENT.map(camera, stack -> stack.is(Items.NOTE_BLOCK)).orElse(false);
	}

	public static boolean hasSpyglass(final ItemStack camera) {
		// Returns true only when the lens slot holds a spyglass; the green filter check below
		// works the same way for its pane, and an empty slot gives false.
		return Attachment.LENS.map(camera, stack -> stack.is(Items.SPYGLASS)).orElse(false);
	}

	public static boolean hasGreenFilter(final ItemStack camera) {
		return Attachment.FILTER.map(camera, stack -> stack.is(Items.GREEN_STAINED_GLASS_PANE)).orElse(false);
	}
}
