/*
 * Keeps at most one loaded film in a ProjectorBlockEntity and mirrors whether one is loaded in the
 * LIT state. useItemOn loads a projectable stack only into an empty projector. Every other use
 * reaches useWithoutItem, which acts only on a loaded projector: sneaking takes the film back, and
 * a plain use toggles playback. Loading and any neighbour change both copy the strongest adjacent
 * redstone signal into the block entity. All changes happen on the server; the client only returns
 * the matching result.
 */
package com.melmetec.filmcraft.content.block;

import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.FilmcraftSounds;
import com.melmetec.filmcraft.content.blockentity.ProjectorBlockEntity;
import com.melmetec.filmcraft.content.item.VideoFilmItem;
import com.mojang.serialization.MapCodec;

import io.github.mortuusars.exposure.world.item.AlbumItem;
import io.github.mortuusars.exposure.world.item.SignedAlbumItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Using a film on an empty projector loads it; using the loaded projector starts or stops playback,
 * and sneaking with an empty hand takes the film back. The redstone signal sets the volume.
 */
public final class ProjectorBlock extends BaseEntityBlock {
    /**
     * simpleCodec rebuilds the block from its Properties alone; codec() returns this instance.
     */
    public static final MapCodec<ProjectorBlock> CODEC = simpleCodec(ProjectorBlock::new);
    /** The lens direction: the picture is cast along it, away from the player who placed it. */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** True while a film is loaded. */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public ProjectorBlock(Properties properties) {
        super(properties);
        // The default state faces north with no film; placement replaces FACING but leaves LIT
        // false.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected MapCodec<ProjectorBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, because setValue on a property the state does
        // not have throws.
        builder.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // getHorizontalDirection is the way the placing player faces, so a player looking east
        // places a projector with FACING east.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ProjectorBlockEntity(pos, state); }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        // Anything else, or a film while one is already loaded, falls through to useWithoutItem.
        if (!isProjectable(stack) || !(level.getBlockEntity(pos) instanceof ProjectorBlockEntity projector)
                || !projector.getFilm().isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide) {
            // setFilm keeps a one-item copy, so the held stack is consumed after it.
            projector.setFilm(stack);
            // The volume is read at load time, so a projector that is already powered starts at
            // the right level without waiting for a neighbour change.
            projector.setVolumeSignal(level.getBestNeighborSignal(pos));
            // consume shrinks the held stack by one, except for players with infinite materials,
            // such as in creative mode, who keep it.
            stack.consume(1, player);
            // UPDATE_ALL notifies neighbours and sends the new LIT value to clients.
            level.setBlock(pos, state.setValue(LIT, true), Block.UPDATE_ALL);
            // A null player makes the sound play for everyone nearby, including the player who
            // loaded the film.
            level.playSound(null, pos, FilmcraftSounds.PROJECTOR_INSERT.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
        }
        // On the client this is SUCCESS, so the hand swings; on the server it is CONSUME.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // A projector that is empty, or one whose block entity is missing, lets the use pass with
        // no effect.
        if (!(level.getBlockEntity(pos) instanceof ProjectorBlockEntity projector) || projector.getFilm().isEmpty()) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide) {
            if (player.isShiftKeyDown()) {
                ItemStack film = projector.removeFilm();
                // LIT is cleared in the same step as the film is taken out, just as loading sets
                // it.
                level.setBlock(pos, state.setValue(LIT, false), Block.UPDATE_ALL);
                // If the inventory has no room for the film, add returns false and the film is
                // dropped at the player instead, so it is never lost.
                if (!player.getInventory().add(film)) {
                    player.drop(film, false);
                }
            } else {
                // Toggling playback leaves LIT alone, because LIT tracks only whether a film is
                // loaded.
                projector.setPlaying(!projector.isPlaying());
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   BlockPos neighborPos, boolean movedByPiston) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof ProjectorBlockEntity projector) {
            // getBestNeighborSignal is the strongest signal on any side, from 0 to 15; for
            // example, a lever switched on beside the block gives 15.
            projector.setVolumeSignal(level.getBestNeighborSignal(pos));
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A change of LIT or FACING keeps the block entity and its film.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof ProjectorBlockEntity projector) {
            // The film must be read before super.onRemove, which removes the block entity.
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), projector.getFilm());
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /** Developed reels, interplanar video film and Exposure photo albums can be projected. */
    private static boolean isProjectable(ItemStack stack) {
        // && binds tighter than ||, so video film counts only when it carries an interplanar
        // video, while both album types always count.
        return FilmcraftItems.isDevelopedFilm(stack)
                || stack.getItem() instanceof VideoFilmItem && VideoFilmItem.getInterplanarVideo(stack).isPresent()
                || stack.getItem() instanceof AlbumItem || stack.getItem() instanceof SignedAlbumItem;
    }
}
