/*
 * Draws a projector's current movie frame onto a flat wall of white wool in front of its lens. The
 * picture is fitted inside the wall, and any leftover space above and below it is covered with
 * black. Each frame, render asks ProjectorMovieTexture for the frame and hands it to
 * ProjectorAudioManager. findScreen then walks along the facing direction to find a symmetric wool
 * rectangle whose center is the first wool block hit. drawTexturedRect cuts the picture, and an
 * optional film-perforation strip to its left, into one quad per wool block, measured in blocks
 * from the screen center along the lens's clockwise side. getRenderBoundingBox repeats the same
 * search so its box covers both the projector and the wall.
 */
package com.melmetec.filmcraft.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.melmetec.filmcraft.content.block.ProjectorBlock;
import com.melmetec.filmcraft.content.blockentity.ProjectorBlockEntity;

import io.github.mortuusars.exposure.ExposureClient;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class ProjectorBlockEntityRenderer implements BlockEntityRenderer<ProjectorBlockEntity> {
	/**
	 * Maximum number of blocks searched, both for the wall in front of the lens and for each wool
	 * arm out from the wall's center.
	 */
	private static final int MAX_DISTANCE = 64;
	private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.withDefaultNamespace("textures/misc/white.png");
	/**
	 * Three perforation animation frames, chosen in render by frame.perfsFrame() wrapped to the
	 * array length.
	 */
	private static final ResourceLocation[] BLACK_AND_WHITE_FILM_PERFS = {
		ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/misc/projector_perfs_f1.png"),
		ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/misc/projector_perfs_f2.png"),
		ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/misc/projector_perfs_f3.png")
	};
	private static final ResourceLocation[] COLOR_FILM_PERFS = {
		ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/misc/projector_color_perfs_f1.png"),
		ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/misc/projector_color_perfs_f2.png"),
		ResourceLocation.fromNamespaceAndPath("filmcraft", "textures/misc/projector_color_perfs_f3.png")
	};
	/**
	 * Width-to-height ratio of the perforation strip, so the strip is one third of the picture
	 * height wide; it is added to the movie aspect whenever perfs are shown.
	 */
	private static final float PERFS_ASPECT = 1.0f / 3.0f;

	public ProjectorBlockEntityRenderer(BlockEntityRendererProvider.Context context) {}

	@Override
	public void render(
		ProjectorBlockEntity projector,
		float partialTick,
		PoseStack pose,
		MultiBufferSource buffers,
		int packedLight,
		int packedOverlay
	) {
		BlockState state = projector.getBlockState();
		Level level = projector.getLevel();
		if (level == null) {
			return;
		}

		ProjectorMovieTexture.ProjectionFrame frame = ProjectorMovieTexture.frame(projector, partialTick);
		// Audio is updated before the lit and film checks, so it still receives the frame,
		// possibly null, while the projector is dark or empty.
		ProjectorAudioManager.update(projector, frame);
		if (!state.getValue(ProjectorBlock.LIT) || projector.getFilm().isEmpty()) {
			return;
		}

		Direction lens = state.getValue(ProjectorBlock.FACING);
		Screen screen = findScreen(level, projector.getBlockPos(), lens);
		if (screen == null) {
			return;
		}
		if (frame == null) {
			return;
		}

		if (frame.exposureImage() != null) {
			ExposureClient.imageRenderer().render(
				frame.exposureImage(),
				pose,
				buffers,
				0,
				0,
				0,
				0,
				0,
				0,
				1,
				1,
				LightTexture.FULL_BRIGHT,
				255, 255, 255, 0
			);
		}

		// Example for a 16:9 frame with perfs on a 5×3 wall: movieAspect 1.778 plus 0.333 gives
		// 2.111. The wall's 1.667 is narrower, so the else branch fills width 5 and height 5 /
		// 2.111 = 2.368, giving perfsWidth 0.789 and movieWidth 4.211.
		float movieAspect = (float) frame.width() / frame.height();
		boolean showPerfs = frame.perfsFrame() >= 0;
		float compositionAspect = movieAspect + (showPerfs ? PERFS_ASPECT : 0.0f);
		float screenAspect = (float) screen.width() / screen.height();
		float projectionHeight;
		float projectionWidth;
		// When the wall is relatively wider, the height fills it and the sides stay uncovered;
		// otherwise the width fills it and bars are needed above and below.
		if (screenAspect > compositionAspect) {
			projectionHeight = screen.height();
			projectionWidth = projectionHeight * compositionAspect;
		} else {
			projectionWidth = screen.width();
			projectionHeight = projectionWidth / compositionAspect;
		}
		float perfsWidth = showPerfs ? projectionHeight * PERFS_ASPECT : 0.0f;
		float movieWidth = projectionWidth - perfsWidth;
		BlockPos projectorPos = projector.getBlockPos();
		Direction right = lens.getClockWise();
		PoseStack.Pose matrix = pose.last();

		// Slightly translucent in daylight under open sky, opaque otherwise.
		int alpha = level.canSeeSky(projectorPos.above()) && !level.isNight() ? 179 : 255;
		float halfWidth = projectionWidth * 0.5f;
		float halfHeight = projectionHeight * 0.5f;
		float screenHalfWidth = screen.width() * 0.5f;
		float screenHalfHeight = screen.height() * 0.5f;
		// Offsets are relative to the projector block's origin. The +0.5 moves to the block
		// center, and stepping back 0.52 along the lens lifts the quad 0.02 off the wool face that
		// looks at the projector, so it does not sit exactly on that face.
		float centerX = screen.center().getX() - projectorPos.getX() + 0.5f - lens.getStepX() * 0.52f;
		float centerY = screen.center().getY() - projectorPos.getY() + 0.5f;
		float centerZ = screen.center().getZ() - projectorPos.getZ() + 0.5f - lens.getStepZ() * 0.52f;
		VertexConsumer black = buffers.getBuffer(RenderType.entityTranslucentEmissive(WHITE_TEXTURE));
		// Black bars sit at 0.515, which is 0.005 nearer the wall than the picture.
		float blackCenterX = screen.center().getX() - projectorPos.getX() + 0.5f - lens.getStepX() * 0.515f;
		float blackCenterZ = screen.center().getZ() - projectorPos.getZ() + 0.5f - lens.getStepZ() * 0.515f;
		// Cover the unused screen area above and below the picture with black.
		// Compare in world units (half-extents), not block indices.
		if (halfHeight < screenHalfHeight - 0.001f) {
			drawBlackRect(black, matrix, blackCenterX, centerY, blackCenterZ, right, lens,
				-screenHalfWidth, screenHalfWidth, -screenHalfHeight, -halfHeight, alpha);
			drawBlackRect(black, matrix, blackCenterX, centerY, blackCenterZ, right, lens,
				-screenHalfWidth, screenHalfWidth, halfHeight, screenHalfHeight, alpha);
		}
		// The composition is centered on the wall; the perfs strip occupies compositionLeft to
		// movieLeft, and the movie fills the rest to the right.
		float compositionLeft = -halfWidth;
		float movieLeft = compositionLeft + perfsWidth;
		drawTexturedRect(
			level, screen, projectorPos, right, lens, matrix, buffers, frame.texture(),
			centerX, centerY, centerZ, movieLeft, movieLeft + movieWidth,
			-halfHeight, halfHeight, alpha
		);
		if (showPerfs) {
			ResourceLocation[] perfsFrames = frame.colorPerfs() ? COLOR_FILM_PERFS : BLACK_AND_WHITE_FILM_PERFS;
			// floorMod wraps the frame counter onto the three textures; for example, 7 picks index
			// 1.
			ResourceLocation perfs = perfsFrames[Math.floorMod(frame.perfsFrame(), perfsFrames.length)];
			drawTexturedRect(
				level, screen, projectorPos, right, lens, matrix, buffers, perfs,
				centerX, centerY, centerZ, compositionLeft, movieLeft,
				-halfHeight, halfHeight, alpha
			);
		}
	}

	/**
	 * Splits the rectangle xMin..xMax by yMin..yMax (blocks from the screen center, x along right,
	 * y up) into one quad per wall cell. Each quad is clipped to both the cell and the rectangle,
	 * and UVs are mapped proportionally so the texture spans the whole rectangle once. Cells whose
	 * block is not white wool are skipped and left blank, and a zero or negative extent draws
	 * nothing.
	 */
	private static void drawTexturedRect(
		Level level,
		Screen screen,
		BlockPos projectorPos,
		Direction right,
		Direction lens,
		PoseStack.Pose pose,
		MultiBufferSource buffers,
		ResourceLocation texture,
		float centerX,
		float centerY,
		float centerZ,
		float xMin,
		float xMax,
		float yMin,
		float yMax,
		int alpha
	) {
		float width = xMax - xMin;
		float height = yMax - yMin;
		if (width <= 0.0f || height <= 0.0f) {
			return;
		}
		// Cell c covers c-0.5 to c+0.5, so these are the first and last cells the rectangle
		// touches. For the perfs strip from -2.5 to -1.711, minColumn is floor(-2.0) = -2 and
		// maxColumn is ceil(-2.211) = -2, which is a single column.
		int minColumn = (int) Math.floor(xMin + 0.5f);
		int maxColumn = (int) Math.ceil(xMax - 0.5f);
		int minRow = (int) Math.floor(yMin + 0.5f);
		int maxRow = (int) Math.ceil(yMax - 0.5f);
		VertexConsumer vertex = buffers.getBuffer(RenderType.entityTranslucentEmissive(texture));
		for (int row = minRow; row <= maxRow; row++) {
			for (int column = minColumn; column <= maxColumn; column++) {
				BlockPos wallBlock = screen.center().relative(right, column).above(row);
				BlockState wallState = level.getBlockState(wallBlock);
				// Only draw on white wool blocks.
				if (!wallState.is(Blocks.WHITE_WOOL)) {
					continue;
				}
				float x0 = Math.max(xMin, column - 0.5f);
				float x1 = Math.min(xMax, column + 0.5f);
				float y0 = Math.max(yMin, row - 0.5f);
				float y1 = Math.min(yMax, row + 0.5f);
				// U runs left to right across the rectangle; V is flipped so the texture's top row
				// lands at yMax.
				float u0 = (x0 - xMin) / width;
				float u1 = (x1 - xMin) / width;
				float v0 = 1.0f - (y0 - yMin) / height;
				float v1 = 1.0f - (y1 - yMin) / height;
				// Only the horizontal offset is turned into world x and z along right; y is added
				// directly because the wall is vertical.
				float x0World = centerX + right.getStepX() * x0;
				float z0World = centerZ + right.getStepZ() * x0;
				float x1World = centerX + right.getStepX() * x1;
				float z1World = centerZ + right.getStepZ() * x1;
				// Corners are emitted bottom-left, bottom-right, top-right, top-left.
				put(vertex, pose, x0World, centerY + y0, z0World, u0, v0, lens, alpha);
				put(vertex, pose, x1World, centerY + y0, z1World, u1, v0, lens, alpha);
				put(vertex, pose, x1World, centerY + y1, z1World, u1, v1, lens, alpha);
				put(vertex, pose, x0World, centerY + y1, z0World, u0, v1, lens, alpha);
			}
		}
	}

	/**
	 * Emits one quad over the whole span, with no per-cell split or wool check, and UVs cover the
	 * full white texture.
	 */
	private static void drawBlackRect(
		VertexConsumer vertex,
		PoseStack.Pose pose,
		float centerX,
		float centerY,
		float centerZ,
		Direction right,
		Direction normal,
		float x0,
		float x1,
		float y0,
		float y1,
		int alpha
	) {
		float x0World = centerX + right.getStepX() * x0;
		float z0World = centerZ + right.getStepZ() * x0;
		float x1World = centerX + right.getStepX() * x1;
		float z1World = centerZ + right.getStepZ() * x1;
		putBlack(vertex, pose, x0World, centerY + y0, z0World, 0.0f, 1.0f, normal, alpha);
		putBlack(vertex, pose, x1World, centerY + y0, z1World, 1.0f, 1.0f, normal, alpha);
		putBlack(vertex, pose, x1World, centerY + y1, z1World, 1.0f, 0.0f, normal, alpha);
		putBlack(vertex, pose, x0World, centerY + y1, z0World, 0.0f, 0.0f, normal, alpha);
	}

	private static void putBlack(
		VertexConsumer vertex,
		PoseStack.Pose pose,
		float x,
		float y,
		float z,
		float u,
		float v,
		Direction normal,
		int alpha
	) {
		// A zero color tints the white texture black, and the normal points opposite the lens,
		// back toward the projector.
		vertex.addVertex(pose, x, y, z)
			.setColor(0, 0, 0, alpha)
			.setUv(u, v)
			.setOverlay(OverlayTexture.NO_OVERLAY)
			.setLight(LightTexture.FULL_BRIGHT)
			.setNormal(pose, -normal.getStepX(), 0.0f, -normal.getStepZ());
	}

	private static void put(
		VertexConsumer vertex,
		PoseStack.Pose pose,
		float x,
		float y,
		float z,
		float u,
		float v,
		Direction normal,
		int alpha
	) {
		// A white tint leaves the texture's colors as they are, and full-bright light keeps the
		// picture from dimming with the wall's light level.
		vertex.addVertex(pose, x, y, z)
			.setColor(255, 255, 255, alpha)
			.setUv(u, v)
			.setOverlay(OverlayTexture.NO_OVERLAY)
			.setLight(LightTexture.FULL_BRIGHT)
			.setNormal(pose, -normal.getStepX(), 0.0f, -normal.getStepZ());
	}

	/**
	 * Steps 1 to 64 blocks along the lens and returns null on an unloaded chunk or on a non-air
	 * block that renders solid; air and non-solid blocks let the search pass. The first wool block
	 * reached must itself be the center of a valid screen, otherwise null is returned without
	 * searching further.
	 */
	private static Screen findScreen(Level level, BlockPos projector, Direction lens) {
		for (int distance = 1; distance <= MAX_DISTANCE; distance++) {
			BlockPos candidate = projector.relative(lens, distance);
			if (!level.hasChunkAt(candidate)) return null;
			BlockState state = level.getBlockState(candidate);
			if (state.is(Blocks.WHITE_WOOL)) return centeredWhiteWoolScreen(level, candidate, lens.getClockWise(), distance);
			if (!state.isAir() && state.isSolidRender(level, candidate)) return null;
		}
		return null;
	}

	/**
	 * Requires equal wool runs to the left and right and equal runs above and below, so the hit
	 * block is the exact center and both sizes are odd. Both sizes must be at least 3. Every cell
	 * of the rectangle is then checked, because the arms alone say nothing about the corners. For
	 * example, runs of 2, 2, 1 and 1 give a 5×3 screen.
	 */
	private static Screen centeredWhiteWoolScreen(Level level, BlockPos center, Direction direction, int distance) {
		int left = contiguousWool(level, center, direction.getOpposite());
		int right = contiguousWool(level, center, direction);
		int down = contiguousWool(level, center, Direction.DOWN);
		int up = contiguousWool(level, center, Direction.UP);
		if (left != right || down != up) return null;
		int width = left + right + 1;
		int height = down + up + 1;
		if (width < 3 || height < 3) return null;
		for (int row = -down; row <= up; row++) {
			for (int column = -left; column <= right; column++) {
				BlockPos candidate = center.relative(direction, column).above(row);
				if (!level.hasChunkAt(candidate) || !level.getBlockState(candidate).is(Blocks.WHITE_WOOL)) {
					return null;
				}
			}
		}
		return new Screen(center.immutable(), distance, width, height);
	}

	/**
	 * Counts wool blocks beyond center in one direction, not counting center itself, and stops at
	 * the first non-wool or unloaded block or after 64.
	 */
	private static int contiguousWool(Level level, BlockPos center, Direction direction) {
		int length = 0;
		for (int offset = 1; offset <= MAX_DISTANCE; offset++) {
			BlockPos candidate = center.relative(direction, offset);
			if (!level.hasChunkAt(candidate) || !level.getBlockState(candidate).is(Blocks.WHITE_WOOL)) break;
			length++;
		}
		return length;
	}

	@Override
	public boolean shouldRenderOffScreen(ProjectorBlockEntity projector) {
		// Returning true keeps the picture drawn even when the projector block itself is out of
		// view but the wall it lights is visible.
		return true;
	}

	@Override
	public AABB getRenderBoundingBox(ProjectorBlockEntity projector) {
		// Falls back to the projector's own block when there is no level, no FACING property or no
		// screen.
		Level level = projector.getLevel();
		BlockPos projectorPos = projector.getBlockPos();
		if (level == null) return new AABB(projectorPos);
		BlockState state = projector.getBlockState();
		if (!state.hasProperty(ProjectorBlock.FACING)) return new AABB(projectorPos);
		Direction lens = state.getValue(ProjectorBlock.FACING);
		Screen screen = findScreen(level, projectorPos, lens);
		if (screen == null) return new AABB(projectorPos);
		Direction right = lens.getClockWise();
		// Screen sizes are odd, so this is exact; a width of 5 reaches 2 blocks to each side.
		int halfWidth = (screen.width() - 1) / 2;
		int halfHeight = (screen.height() - 1) / 2;
		BlockPos lower = screen.center().relative(right, -halfWidth).below(halfHeight);
		BlockPos upper = screen.center().relative(right, halfWidth).above(halfHeight);
		return new AABB(projectorPos).minmax(AABB.encapsulatingFullBlocks(lower, upper));
	}

	@Override
	public int getViewDistance() {
		// View distance in blocks, larger than the 64-block search range.
		return 96;
	}

	/**
	 * center is the first wool block hit, distance is the number of steps from the projector to
	 * it, and width and height are in blocks, always odd and at least 3.
	 */
	private record Screen(BlockPos center, int distance, int width, int height) {}
}
