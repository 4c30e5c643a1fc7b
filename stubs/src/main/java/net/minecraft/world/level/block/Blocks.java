// Stand-in for Minecraft's Blocks: the vanilla blocks in use, registered under minecraft ids.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().air()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block WHITE_WOOL = register("white_wool", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.SNOW).strength(0.8F).sound(SoundType.WOOL)));
    public static final Block BLACK_WOOL = register("black_wool", new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_BLACK).strength(0.8F).sound(SoundType.WOOL)));
    /**
     * Stone map colour and default sounds here, unlike Minecraft's anvil, which has metal colour,
     * anvil sounds and cannot be pushed by pistons.
     */
    public static final Block ANVIL = register("anvil", new AnvilBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(5.0F, 1200.0F)));

    private static Block register(String id, Block block) {
        BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(id), block);
        return block;
    }

    private Blocks() {
    }
}
