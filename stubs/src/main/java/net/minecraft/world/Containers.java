// Stand-in for Minecraft's Containers: drops a container's stacks into the world as item entities.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class Containers {
    private Containers() {
    }

    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), container.getItem(i));
        }
    }

    public static void dropContents(Level level, BlockPos pos, NonNullList<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
        }
    }

    /** Drops a container block entity's stacks when its block is replaced by another block. */
    public static void dropContentsOnDestroy(BlockState state, BlockState newState, Level level, BlockPos pos) {
        if (state.is(newState.getBlock())) return;
        if (level.getBlockEntity(pos) instanceof Container container) dropContents(level, pos, container);
    }

    /** Spawns the stack (a copy) near the middle of the block at x, y, z with a small random push. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        if (stack.isEmpty()) return;
        var random = level.getRandom();
        ItemEntity entity = new ItemEntity(level,
                x + 0.15 + random.nextDouble() * 0.7,
                y + 0.15 + random.nextDouble() * 0.7,
                z + 0.15 + random.nextDouble() * 0.7,
                stack.copyAndClear());
        entity.setDeltaMovement(random.nextGaussian() * 0.05, random.nextGaussian() * 0.05 + 0.2,
                random.nextGaussian() * 0.05);
        level.addFreshEntity(entity);
    }
}
