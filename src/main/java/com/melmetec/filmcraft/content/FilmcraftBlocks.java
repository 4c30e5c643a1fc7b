/*
 * Declares the deferred registers for Filmcraft blocks and block entity types under the filmcraft
 * namespace, with the projector and video splicer entries. Every entry is a supplier, so objects
 * are built only when the registers fire. Each block entity type's supplier calls its block
 * holder's get, so it depends on that block being registered first.
 */
package com.melmetec.filmcraft.content;

import com.melmetec.filmcraft.content.block.ProjectorBlock;
import com.melmetec.filmcraft.content.block.VideoSplicerBlock;
import com.melmetec.filmcraft.content.blockentity.ProjectorBlockEntity;
import com.melmetec.filmcraft.content.blockentity.VideoSplicerBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class FilmcraftBlocks {
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "filmcraft");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "filmcraft");

    /**
     * The projector gives light level 4 while its LIT property is true and 0 otherwise; hardness
     * is 2 and blast resistance is 3.
     */
    public static final DeferredHolder<Block, ProjectorBlock> PROJECTOR = BLOCKS.register(
            "projector", () -> new ProjectorBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .lightLevel(state -> state.getValue(ProjectorBlock.LIT) ? 4 : 0)
                    .strength(2.0F, 3.0F)));

    /**
     * The type is valid only for the projector block; build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ProjectorBlockEntity>> PROJECTOR_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("projector", () -> BlockEntityType.Builder
                    .of(ProjectorBlockEntity::new, PROJECTOR.get()).build(null));

    /**
     * Same strength values as the projector, with wood sounds and no light level.
     */
    public static final DeferredHolder<Block, VideoSplicerBlock> VIDEO_SPLICER = BLOCKS.register(
            "video_splicer", () -> new VideoSplicerBlock(BlockBehaviour.Properties.of()
                    .sound(SoundType.WOOD)
                    .strength(2.0F, 3.0F)));

    /**
     * The type is valid only for the video splicer block, built the same way as the projector's.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<VideoSplicerBlockEntity>> VIDEO_SPLICER_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("video_splicer", () -> BlockEntityType.Builder
                    .of(VideoSplicerBlockEntity::new, VIDEO_SPLICER.get()).build(null));

    private FilmcraftBlocks() {
    }
}
