/*
 * Draws the camera-attachments container screen: a 176×185 background from a 256×256 texture, plus
 * highlight sprites over whichever camera part the mouse is on. It also shows a tooltip for that
 * part, and a click on it opens an item list screen of matching items. Part shapes are hit-tested
 * against a per-pixel alpha mask of the texture, loaded once and shared by every instance. The
 * filter glass uses a plain rectangle instead. Each render and click reads the camera stack again,
 * so the lens and filter positions follow whether a spyglass is fitted.
 */
package com.melmetec.filmcraft.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.item.FilmCameraItem;
import com.melmetec.filmcraft.world.inventory.VideoCameraAttachmentsMenu;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.client.gui.screen.ItemListScreen;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class VideoCameraAttachmentsScreen extends AbstractContainerScreen<VideoCameraAttachmentsMenu> {
	private static final ResourceLocation BACKGROUND =
			ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/gui/camera_attachments.png");
	/**
	 * Each region's x and y are relative to the screen's top-left corner, and sourceX and sourceY
	 * locate its normal sprite in the texture. Every region stays inside the 256×256 mask; the
	 * farthest pixel is x 205 for REGULAR_LENS and y 203 for EXTENDED_LENS.
	 */
	private static final PixelRegion LIGHT = new PixelRegion(79, 16, 177, 1, 25, 20);
	private static final PixelRegion SIDE_DIAL = new PixelRegion(71, 35, 177, 45, 19, 24);
	private static final PixelRegion SIDE_ATTACHMENT = new PixelRegion(51, 51, 177, 104, 23, 26);
	private static final PixelRegion REGULAR_LENS = new PixelRegion(98, 41, 177, 71, 29, 31);
	private static final PixelRegion EXTENDED_LENS = new PixelRegion(110, 48, 177, 180, 20, 24);
	/**
	 * Both filter regions use the same sprite at 177,158 but sit at different screen spots, so the
	 * highlight moves with the lens. They are tested as rectangles, not against the alpha mask.
	 */
	private static final PixelRegion REGULAR_LENS_RED = new PixelRegion(111, 49, 177, 158, 13, 20);
	private static final PixelRegion EXTENDED_LENS_RED = new PixelRegion(116, 51, 177, 158, 13, 20);
	/**
	 * Row-major alpha mask, true where the texture pixel is opaque, null until the first pixel hit
	 * test; volatile so the double-checked load below publishes a fully filled array.
	 */
	private static volatile boolean[] sourcePixels;

	public VideoCameraAttachmentsScreen(
			final VideoCameraAttachmentsMenu menu,
			final Inventory inventory,
			final Component title
	) {
		super(menu, inventory, title);
		// These sizes set the area centered on screen; the highlight sprites lie to the right of
		// it, from texture column 177.
		this.imageWidth = 176;
		this.imageHeight = 185;
	}

	@Override
	public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		this.renderTooltip(graphics, mouseX, mouseY);
	}

	/**
	 * Left empty so neither the title nor the inventory label is drawn over the artwork.
	 */
	@Override
	protected void renderLabels(final GuiGraphics graphics, final int mouseX, final int mouseY) {
	}

	@Override
	protected void renderTooltip(final GuiGraphics graphics, final int mouseX, final int mouseY) {
		final ItemStack camera = this.menu.getCamera().getStack();
		final boolean spyglass = FilmCameraItem.hasSpyglass(camera);
		final PixelRegion glass = spyglass ? EXTENDED_LENS_RED : REGULAR_LENS_RED;
		// Filter glass is tested first and lens hover is suppressed while on it, so where the
		// glass rectangle overlaps the lens sprite the filter tooltip wins.
		final boolean hoverGlass = this.regionHover(glass, mouseX, mouseY);
		final boolean hoverLens = !hoverGlass && this.mappedHover(spyglass ? EXTENDED_LENS : REGULAR_LENS, mouseX, mouseY);
		// Checks run in a fixed order (light, dial, crank, filter, lens) and the first match
		// returns, so overlapping parts show only one tooltip.
		if (this.mappedHover(LIGHT, mouseX, mouseY)) {
			this.renderExposureTooltip(
					graphics,
					mouseX,
					mouseY,
					tooltip("Audio", "records nearby sound onto audio video film")
							.append(bullet())
							.append(action("Click", " to see available microphones"))
			);
			return;
		}

		if (this.mappedHover(SIDE_DIAL, mouseX, mouseY)) {
			this.renderExposureTooltip(
					graphics,
					mouseX,
					mouseY,
					tooltip("Film", "stores exposed positives")
							.append(bullet())
							.append(action("Click", " to see available movie film rolls"))
			);
			return;
		}

		if (this.mappedHover(SIDE_ATTACHMENT, mouseX, mouseY)) {
			this.renderExposureTooltip(
					graphics,
					mouseX,
					mouseY,
					tooltip("Crank", "used to crank it up to shoot movies")
			);
			return;
		}

		if (hoverGlass) {
			this.renderExposureTooltip(
					graphics,
					mouseX,
					mouseY,
					tooltip("Filter", "Tints or alters the image")
							.append(bullet())
							.append(action("Click", " to see available filters"))
			);
			return;
		}

		if (hoverLens) {
			this.renderExposureTooltip(
					graphics,
					mouseX,
					mouseY,
					tooltip("Lens", "Changes focal range")
							.append(bullet())
							.append(action("Scroll Wheel", " while looking through viewfinder to zoom in/out"))
							.append(bullet())
							.append(action("Click", " to see available lenses"))
			);
			return;
		}

		// No part under the mouse, so the default slot item tooltip is shown.
		super.renderTooltip(graphics, mouseX, mouseY);
	}

	@Override
	public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
		// The casts drop the fraction, which for on-screen positive coordinates matches the whole
		// pixel under the cursor.
		final int x = (int) mouseX;
		final int y = (int) mouseY;
		final ItemStack camera = this.menu.getCamera().getStack();
		final boolean spyglass = FilmCameraItem.hasSpyglass(camera);
		final PixelRegion glass = spyglass ? EXTENDED_LENS_RED : REGULAR_LENS_RED;
		// Here the dial is tested before the light, unlike in the tooltip order, so a pixel in
		// both opens the film list. The crank has no list, so clicks on it fall through to the
		// default handling.
		if (this.mappedHover(SIDE_DIAL, x, y)) {
			this.openItemList(
					"Movie Film Rolls",
					List.of(
							new ItemStack(FilmcraftItems.BLACK_AND_WHITE_VIDEO_FILM.get()),
							new ItemStack(FilmcraftItems.COLOR_VIDEO_FILM.get()),
							new ItemStack(FilmcraftItems.BLACK_AND_WHITE_AUDIO_VIDEO_FILM.get()),
							new ItemStack(FilmcraftItems.COLOR_AUDIO_VIDEO_FILM.get())
					)
			);
			return true;
		}
		if (this.mappedHover(LIGHT, x, y)) {
			this.openItemList("Microphones", List.of(new ItemStack(Items.NOTE_BLOCK)));
			return true;
		}

		if (this.regionHover(glass, x, y)) {
			this.openItemList("Filters", glassPanes());
			return true;
		}

		if (this.mappedHover(spyglass ? EXTENDED_LENS : REGULAR_LENS, x, y)) {
			this.openItemList("Lenses", List.of(new ItemStack(Items.SPYGLASS)));
			return true;
		}

		return super.mouseClicked(mouseX, mouseY, button);
	}

	private void openItemList(final String title, final List<ItemStack> items) {
		// Replaces the current screen and hands this screen to the list as its first argument.
		Minecraft.getInstance().setScreen(new ItemListScreen(this, Component.literal(title), items));
	}

	private static List<ItemStack> glassPanes() {
		return List.of(
				new ItemStack(Exposure.Items.INTERPLANAR_PROJECTOR.get()),
				new ItemStack(Items.GLASS_PANE),
				new ItemStack(Items.WHITE_STAINED_GLASS_PANE),
				new ItemStack(Items.LIGHT_GRAY_STAINED_GLASS_PANE),
				new ItemStack(Items.GRAY_STAINED_GLASS_PANE),
				new ItemStack(Items.BLACK_STAINED_GLASS_PANE),
				new ItemStack(Items.BROWN_STAINED_GLASS_PANE),
				new ItemStack(Items.RED_STAINED_GLASS_PANE),
				new ItemStack(Items.ORANGE_STAINED_GLASS_PANE),
				new ItemStack(Items.YELLOW_STAINED_GLASS_PANE),
				new ItemStack(Items.LIME_STAINED_GLASS_PANE),
				new ItemStack(Items.GREEN_STAINED_GLASS_PANE),
				new ItemStack(Items.CYAN_STAINED_GLASS_PANE),
				new ItemStack(Items.LIGHT_BLUE_STAINED_GLASS_PANE),
				new ItemStack(Items.BLUE_STAINED_GLASS_PANE),
				new ItemStack(Items.PURPLE_STAINED_GLASS_PANE),
				new ItemStack(Items.MAGENTA_STAINED_GLASS_PANE),
				new ItemStack(Items.PINK_STAINED_GLASS_PANE)
		);
	}

	private void renderExposureTooltip(
			final GuiGraphics graphics,
			final int mouseX,
			final int mouseY,
			final Component tooltip
	) {
		// Wraps the text into lines at most 170 pixels wide before drawing.
		graphics.renderTooltip(this.font, this.font.split(tooltip, 170), mouseX, mouseY);
	}

	private static MutableComponent tooltip(
			final String title,
			final String description
	) {
		// The newline puts the title on its own line above the gray description.
		return Component.literal(title + "\n")
				.append(Component.literal(description).withStyle(ChatFormatting.GRAY));
	}

	private static Component bullet() {
		// The surrounding newlines give the bullet a line of its own between the description and
		// each action.
		return Component.literal("\n • \n").withStyle(ChatFormatting.DARK_GRAY);
	}

	/**
	 * Builds text like "[Click] to see available filters": dark gray brackets and trailing text,
	 * with the control name in lighter gray.
	 */
	private static Component action(final String control, final String description) {
		return Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
				.append(Component.literal(control).withStyle(ChatFormatting.GRAY))
				.append(Component.literal("]" + description).withStyle(ChatFormatting.DARK_GRAY));
	}

	@Override
	protected void renderBg(final GuiGraphics graphics, final float partialTick, final int mouseX, final int mouseY) {
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		graphics.blit(BACKGROUND, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight, 256, 256);
		final ItemStack camera = this.menu.getCamera().getStack();
		final boolean spyglass = FilmCameraItem.hasSpyglass(camera);
		final PixelRegion glass = spyglass ? EXTENDED_LENS_RED : REGULAR_LENS_RED;
		// The light only highlights when an audio attachment is fitted, since its sprite is drawn
		// only then.
		final boolean hoverLight = FilmCameraItem.hasAudioAttachment(camera)
				&& this.mappedHover(LIGHT, mouseX, mouseY);
		final boolean hoverGlass = this.regionHover(glass, mouseX, mouseY);
		// Precedence among overlapping shapes is light, then dial, then crank, so at most one of
		// the three is highlighted.
		final boolean hoverSideDial = !hoverLight && this.mappedHover(SIDE_DIAL, mouseX, mouseY);
		final boolean hoverSideAttachment = !hoverLight
				&& !hoverSideDial
				&& this.mappedHover(SIDE_ATTACHMENT, mouseX, mouseY);
		final boolean hoverRegularLens = !spyglass && this.mappedHover(REGULAR_LENS, mouseX, mouseY);
		// With a spyglass the whole lens also lights up while the filter rectangle is hovered.
		final boolean hoverExtendedLens = spyglass
				&& (hoverGlass || this.mappedHover(EXTENDED_LENS, mouseX, mouseY));
		if (FilmCameraItem.hasAudioAttachment(camera)) {
			// V 23 picks the hovered light sprite and v 1 the normal one, both 25×20.
			final int lightV = hoverLight ? 23 : 1;
			graphics.blit(BACKGROUND, this.leftPos + 79, this.topPos + 16, 177, lightV, 25, 20, 256, 256);
		}

		if (hoverSideDial) {
			graphics.blit(BACKGROUND, this.leftPos + 71, this.topPos + 35, 177, 45, 19, 24, 256, 256);
		}

		if (hoverSideAttachment) {
			graphics.blit(BACKGROUND, this.leftPos + 51, this.topPos + 51, 177, 104, 23, 26, 256, 256);
		}

		if (hoverRegularLens) {
			graphics.blit(BACKGROUND, this.leftPos + 98, this.topPos + 41, 177, 71, 29, 31, 256, 256);
		}

		if (spyglass) {
			if (hoverExtendedLens) {
				// The regular lens hover sprite is drawn first as a backdrop, then the extended
				// lens goes on top with v 132 when hovered or 180 when not.
				graphics.blit(BACKGROUND, this.leftPos + 98, this.topPos + 41, 177, 71, 29, 31, 256, 256);
			}
			final int lensV = hoverExtendedLens ? 132 : 180;
			graphics.blit(BACKGROUND, this.leftPos + 110, this.topPos + 48, 177, lensV, 20, 24, 256, 256);
		}

		if (hoverGlass) {
			// Drawn last so the filter highlight sits above any lens sprite.
			graphics.blit(BACKGROUND, this.leftPos + glass.x, this.topPos + glass.y, 177, 158, 13, 20, 256, 256);
		}

		RenderSystem.disableBlend();
	}

	// Hit test against the opaque pixels of the region's sprite in the background texture.
	private boolean mappedHover(final PixelRegion region, final int mouseX, final int mouseY) {
		final int localX = mouseX - this.leftPos;
		final int localY = mouseY - this.topPos;
		// Example: leftPos 100 and mouse x 190 give local x 90. The LIGHT offset is 90 − 79 = 11,
		// inside its width of 25, so texture column 177 + 11 = 188 is checked.
		final int localOffsetX = localX - region.x;
		final int localOffsetY = localY - region.y;
		if (localOffsetX < 0
				|| localOffsetX >= region.width
				|| localOffsetY < 0
				|| localOffsetY >= region.height) {
			return false;
		}
		return sourcePixelOpaque(region.sourceX + localOffsetX, region.sourceY + localOffsetY);
	}

	private boolean regionHover(final PixelRegion region, final int mouseX, final int mouseY) {
		final int localX = mouseX - this.leftPos;
		final int localY = mouseY - this.topPos;
		// Bounds are half-open. For REGULAR_LENS_RED, local x 111 through 123 hit and 124 does
		// not.
		return localX >= region.x
				&& localX < region.x + region.width
				&& localY >= region.y
				&& localY < region.y + region.height;
	}

	private static boolean sourcePixelOpaque(final int x, final int y) {
		// The field is read once into a local, so the check and the index use the same array even
		// if another thread sets it meanwhile.
		boolean[] alpha = sourcePixels;
		if (alpha == null) {
			synchronized (VideoCameraAttachmentsScreen.class) {
				alpha = sourcePixels;
				// Checked again under the lock so only one thread loads the texture.
				if (alpha == null) {
					alpha = loadSourcePixels();
					sourcePixels = alpha;
				}
			}
		}
		// Row-major index with a fixed stride of 256. For example, pixel 188,10 is entry 10 × 256
		// + 188 = 2748.
		return alpha[y * 256 + x];
	}

	private static boolean[] loadSourcePixels() {
		final boolean[] alpha = new boolean[256 * 256];
		try (final InputStream stream = Minecraft.getInstance().getResourceManager().open(BACKGROUND);
			 final NativeImage image = NativeImage.read(stream)) {
			// Only the top-left 256×256 is read. In a smaller texture the rest of the mask stays
			// false, so those pixels never hit.
			final int width = Math.min(256, image.getWidth());
			final int height = Math.min(256, image.getHeight());
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// The top byte of the packed pixel is alpha, and any nonzero alpha counts as
					// opaque.
					alpha[y * 256 + x] = (image.getPixelRGBA(x, y) >>> 24) != 0;
				}
			}
		} catch (final IOException exception) {
			// If the texture can't be read, every pixel counts as opaque, so pixel hit tests fall
			// back to the region's rectangle. This mask is then cached and the load is not
			// retried.
			Arrays.fill(alpha, true);
		}
		return alpha;
	}

	private record PixelRegion(int x, int y, int sourceX, int sourceY, int width, int height) {
	}
}
