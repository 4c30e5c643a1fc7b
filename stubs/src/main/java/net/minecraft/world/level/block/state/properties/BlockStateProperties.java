// Stand-in for Minecraft's BlockStateProperties: the shared vanilla block state properties.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
    public static final DirectionProperty FACING = DirectionProperty.create("facing",
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN);
    /**
     * The order here is north, south, west, east, so cycle goes through that order; the library's
     * horizontal facing lists north, east, south, west.
     */
    public static final DirectionProperty HORIZONTAL_FACING = DirectionProperty.create("facing",
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final IntegerProperty POWER = IntegerProperty.create("power", 0, 15);

    private BlockStateProperties() {
    }
}
