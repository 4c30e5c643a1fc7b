/*
 * Wraps a VideoSplicerBlockEntity, which serves as the menu provider and as the inventory whose
 * slots are dropped when the block goes. The block entity ticks only on the server. A use on the
 * server opens its menu with the block position as extra data, and onRemove empties its slots into
 * the world before the base class removes the block entity.
 */
package com.melmetec.filmcraft.content.block;

import com.melmetec.filmcraft.content.FilmcraftBlocks;
import com.melmetec.filmcraft.content.blockentity.VideoSplicerBlockEntity;
import com.mojang.serialization.MapCodec;

import io.github.mortuusars.exposure.PlatformHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class VideoSplicerBlock extends BaseEntityBlock {
    /**
     * simpleCodec rebuilds the block from its Properties alone.
     */
    public static final MapCodec<VideoSplicerBlock> CODEC = simpleCodec(VideoSplicerBlock::new);

    public VideoSplicerBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<VideoSplicerBlock> codec() { return CODEC; }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new VideoSplicerBlockEntity(pos, state); }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Rendering advances only on the server.
        return level.isClientSide ? null
                : createTickerHelper(type, FilmcraftBlocks.VIDEO_SPLICER_BLOCK_ENTITY.get(), VideoSplicerBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // On the client, the player is never a ServerPlayer, so only the server opens the menu;
        // the client still returns SUCCESS so the hand swings.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof VideoSplicerBlockEntity splicer) {
            // VideoSplicerMenu.fromBuffer reads exactly this one position.
            PlatformHelper.openMenu(serverPlayer, splicer, buffer -> buffer.writeBlockPos(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Drops every slot, including the reels held in the render and staging slots.
        Containers.dropContentsOnDestroy(state, newState, level, pos);
        // The contents are dropped first, because super.onRemove removes the block entity that
        // holds them.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
