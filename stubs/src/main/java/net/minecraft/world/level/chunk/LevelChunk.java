// Stand-in for Minecraft's LevelChunk: a column's block states and block entities, kept in maps.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final ChunkPos chunkPos;
    /**
     * Keys are whole positions. Minecraft instead masks x and z into the chunk's own sections, so
     * there a position outside this column wraps into it, while here it is stored as a separate
     * entry.
     */
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private boolean unsaved;

    public LevelChunk(Level level, ChunkPos chunkPos) {
        this.level = level;
        this.chunkPos = chunkPos;
    }

    public Level getLevel() { return level; }
    public ChunkPos getPos() { return chunkPos; }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }
    public boolean isUnsaved() { return unsaved; }
    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }

    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** Returns the previous state, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean movedByPiston) {
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) return null;
        if (state.isAir()) states.remove(key);
        else states.put(key, state);
        if (!level.isClientSide()) {
            old.onRemove(level, key, state, movedByPiston);
        } else if (!old.is(state.getBlock()) && old.hasBlockEntity()) {
            removeBlockEntity(key);
        }
        if (getBlockState(key).getBlock() != state.getBlock()) return null;
        if (!level.isClientSide()) state.onPlace(level, key, old, movedByPiston);
        if (state.hasBlockEntity()) {
            BlockEntity blockEntity = blockEntities.get(key);
            if (blockEntity != null && !blockEntity.getType().isValid(state)) {
                removeBlockEntity(key);
                blockEntity = null;
            }
            if (blockEntity == null) {
                blockEntity = ((EntityBlock) state.getBlock()).newBlockEntity(key, state);
                if (blockEntity != null) addAndRegisterBlockEntity(blockEntity);
            } else {
                blockEntity.setBlockState(state);
            }
        }
        // Unlike Minecraft, this path makes no heightmap or light update.
        unsaved = true;
        return old;
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
        setBlockEntity(blockEntity);
        // Unlike Minecraft, no block entity ticker or game event listener is registered here.
        if (blockEntities.get(blockEntity.getBlockPos()) == blockEntity) blockEntity.onLoad();
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        unsaved = true;
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
            unsaved = true;
        }
    }
}
