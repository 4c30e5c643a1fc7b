/*
 * Drives the projector block through player clicks and world ticks. use puts a stack in the main
 * hand and clicks the top face at the centre of a position, which both places a held block and
 * interacts with one already there. breakAndCollect breaks a block and gathers its drops. The
 * first test covers loading, play and pause, redstone volume, ejecting and dropping the film, and
 * the second saves a playing projector and reloads it. VideoSplicerBlockTest reuses all three
 * helpers.
 */
package com.melmetec.filmcraft.content.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.blockentity.ProjectorBlockEntity;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ProjectorBlockTest {
    private static final BlockPos POS = new BlockPos(2, 64, 1);

    static void use(ServerPlayer player, BlockPos pos, ItemStack held) {
        // The stack goes into the hand as well as into the call, so a consumed stack is seen as
        // emptied and an empty stack makes an empty-handed click.
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.gameMode.useItemOn(player, player.level(), held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    static ItemStack reel(UUID id) {
        ItemStack film = new ItemStack(FilmcraftItems.DEVELOPED_BLACK_AND_WHITE_VIDEO_FILM.get());
        VideoFilmItem.setReelId(film, id);
        return film;
    }

    /** Breaks the block as a survival player and returns (and removes) the item entities dropped there. */
    static List<ItemStack> breakAndCollect(ServerPlayer player, BlockPos pos) {
        assertTrue(player.gameMode.destroyBlock(pos));
        // The box reaches one block past the broken position on every side, so slightly scattered
        // drops are still found.
        List<ItemEntity> drops = player.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1.0));
        // Discarding the entities keeps them from lying around or being picked up; their stacks
        // are still read afterwards.
        drops.forEach(ItemEntity::discard);
        return drops.stream().map(ItemEntity::getItem).toList();
    }

    @Test
    void projectorTakesAFilmPlaysFollowsRedstoneAndGivesTheFilmBack() {
        ServerPlayer player = TestGame.freshPlayer();
        ServerLevel level = TestGame.level();
        use(player, POS, new ItemStack(FilmcraftItems.PROJECTOR.get()));
        ProjectorBlockEntity projector = assertInstanceOf(ProjectorBlockEntity.class, level.getBlockEntity(POS));

        UUID id = UUID.randomUUID();
        ItemStack film = reel(id);
        use(player, POS, film);
        assertTrue(film.isEmpty());
        assertEquals(id, VideoFilmItem.getReelId(projector.getFilm()).orElseThrow());
        assertTrue(level.getBlockState(POS).getValue(ProjectorBlock.LIT));

        // An empty-handed click without sneaking toggles playback: this one starts it and the one
        // after ten ticks stops it.
        use(player, POS, ItemStack.EMPTY);
        assertTrue(projector.isPlaying());
        TestGame.tick(10);
        // With a partial tick of 0 the position is whole game ticks, 10 after ten ticks.
        assertEquals(10.0, projector.playbackTicks(0.0F));
        use(player, POS, ItemStack.EMPTY);
        assertFalse(projector.isPlaying());

        // Signal strength 9 from the east neighbour is read back as the volume signal and falls to
        // 0 with it.
        level.setSignal(POS.east(), 9);
        assertEquals(9, projector.getVolumeSignal());
        level.setSignal(POS.east(), 0);
        assertEquals(0, projector.getVolumeSignal());

        // Sneaking with an empty hand ejects the film into the hand; finally clears sneaking even
        // if the click throws, so later clicks are not taken as sneaking.
        player.setShiftKeyDown(true);
        try {
            use(player, POS, ItemStack.EMPTY);
        } finally {
            player.setShiftKeyDown(false);
        }
        assertTrue(projector.getFilm().isEmpty());
        assertFalse(level.getBlockState(POS).getValue(ProjectorBlock.LIT));
        ItemStack back = player.getMainHandItem();
        assertEquals(id, VideoFilmItem.getReelId(back).orElseThrow());

        // The film is put back so the break drops both the film and the projector item.
        use(player, POS, back);
        List<ItemStack> drops = breakAndCollect(player, POS);
        assertTrue(drops.stream().anyMatch(stack -> id.equals(VideoFilmItem.getReelId(stack).orElse(null))));
        assertTrue(drops.stream().anyMatch(stack -> stack.is(FilmcraftItems.PROJECTOR.get())));
    }

    @Test
    void playbackClockResumesFromTheSavedPositionAfterAChunkLoad() {
        ServerPlayer player = TestGame.freshPlayer();
        ServerLevel level = TestGame.level();
        use(player, POS, new ItemStack(FilmcraftItems.PROJECTOR.get()));
        use(player, POS, reel(UUID.randomUUID()));
        use(player, POS, ItemStack.EMPTY);
        TestGame.tick(40);
        CompoundTag saved = level.getBlockEntity(POS).saveWithId(level.registryAccess());

        // A chunk loads the tag first, then attaches the block entity to its level.
        BlockEntity loaded = BlockEntity.loadStatic(POS, level.getBlockState(POS), saved, level.registryAccess());
        // Setting the loaded copy in the level replaces the original block entity, so the ticks
        // that follow drive the reloaded one.
        level.setBlockEntity(loaded);
        ProjectorBlockEntity projector = assertInstanceOf(ProjectorBlockEntity.class, loaded);
        assertTrue(projector.isPlaying());
        // The playing flag and the 40-tick position both come back from the tag, and the clock
        // continues from there: 5 more ticks give 45.
        assertEquals(40.0, projector.playbackTicks(0.0F));
        TestGame.tick(5);
        assertEquals(45.0, projector.playbackTicks(0.0F));
        // Both tests use POS, so the block is broken to leave it empty.
        breakAndCollect(player, POS);
    }
}
