// Stand-in for Minecraft's BlockPlaceContext: where a block item would place its block.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        this.relativePos = context.getClickedPos().relative(context.getClickedFace());
        this.replaceClicked = context.getLevel().getBlockState(context.getClickedPos()).canBeReplaced();
    }

    /** The clicked block if it can be replaced (grass, air...), else the block next to the clicked face. */
    @Override
    public BlockPos getClickedPos() {
        return replaceClicked ? super.getClickedPos() : relativePos;
    }

    public boolean canPlace() {
        return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced();
    }

    public boolean replacingClickedOnBlock() {
        return replaceClicked;
    }
}
