/*
 * Keeps a projector's loaded film reel and its playback clock, and shares both with clients.
 * Playback position is never advanced per tick. It is the stored offset plus the game time elapsed
 * since startedAtTick while playing, so each state change first banks or resets that offset and
 * then calls sync to save and push the tag. A static weak registry of loaded instances lets other
 * code list projectors per level. Instances join it on load and leave it on removal.
 */
package com.melmetec.filmcraft.content.blockentity;

import com.melmetec.filmcraft.content.FilmcraftBlocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class ProjectorBlockEntity extends BlockEntity {
    /**
     * Weak keys let an entry vanish once nothing else holds the entity. The synchronized wrapper
     * guards single calls, while iteration locks the set explicitly.
     */
    private static final Set<ProjectorBlockEntity> LOADED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private ItemStack film = ItemStack.EMPTY;
    /**
     * Playback offset banked before the current run; while playing, elapsed game time since
     * startedAtTick is added on top.
     */
    private long positionTicks;
    private long startedAtTick;
    private boolean playing;
    private int volumeSignal;
    /**
     * Bumped on film insert, removal and restart, but not on pause, resume or volume changes, so a
     * new value marks a fresh media start.
     */
    private long mediaRevision;

    public ProjectorBlockEntity(BlockPos pos, BlockState state) {
        super(FilmcraftBlocks.PROJECTOR_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Prunes removed or level-less entries under the set's own lock, which iterating a
     * synchronized set requires. It then returns a fresh list of the entities whose level is the
     * given one, compared by identity.
     */
    public static List<ProjectorBlockEntity> loadedIn(Level level) {
        List<ProjectorBlockEntity> result = new ArrayList<>();
        synchronized (LOADED) {
            LOADED.removeIf(blockEntity -> blockEntity.isRemoved() || blockEntity.getLevel() == null);
            for (ProjectorBlockEntity blockEntity : LOADED) {
                if (blockEntity.getLevel() == level) {
                    result.add(blockEntity);
                }
            }
        }
        return result;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // A chunk loads the saved tag before the level is attached, so the clock restarts here.
        startedAtTick = level.getGameTime();
        ensureTracked();
    }

    /**
     * True only when this call newly added the entity; removed or level-less entities are never
     * added.
     */
    public boolean ensureTracked() {
        return !isRemoved() && level != null && LOADED.add(this);
    }

    @Override
    public void setRemoved() {
        LOADED.remove(this);
        super.setRemoved();
    }

    public ItemStack getFilm() { return film; }
    public boolean isPlaying() { return playing; }
    public int getVolumeSignal() { return volumeSignal; }
    public long getMediaRevision() { return mediaRevision; }

    /**
     * Example: positionTicks 100, startedAtTick 1000, game time 1250 and partialTick 0.5 give
     * 350.5. The clamp keeps a clock behind startedAtTick from going negative. When paused or
     * without a level, the banked offset is returned as is.
     */
    public double playbackTicks(float partialTick) {
        if (!playing || level == null) return positionTicks;
        return positionTicks + Math.max(0L, level.getGameTime() - startedAtTick) + partialTick;
    }

    public void setFilm(ItemStack stack) {
        // Stores a single-item copy of the stack and keeps the playing flag, so a running
        // projector starts the new reel from zero.
        film = stack.copyWithCount(1);
        mediaRevision++;
        positionTicks = 0L;
        startedAtTick = level == null ? 0L : level.getGameTime();
        sync();
    }

    public ItemStack removeFilm() {
        ItemStack previous = film;
        film = ItemStack.EMPTY;
        mediaRevision++;
        playing = false;
        positionTicks = 0L;
        sync();
        return previous;
    }

    public void setPlaying(boolean value) {
        if (playing == value) return;
        // Must run before playing changes: pausing banks the elapsed time into positionTicks so
        // the next run continues from there.
        if (level != null && playing) positionTicks += Math.max(0L, level.getGameTime() - startedAtTick);
        // Without a film, a request to play leaves it stopped, though sync still runs.
        playing = value && !film.isEmpty();
        if (playing && level != null) startedAtTick = level.getGameTime();
        sync();
    }

    public void restartPlayback() {
        positionTicks = 0L;
        startedAtTick = level == null ? 0L : level.getGameTime();
        mediaRevision++;
        sync();
    }

    public void setVolumeSignal(int signal) {
        // Clamped to 0–15; an unchanged value skips the update.
        int clamped = Math.max(0, Math.min(15, signal));
        if (volumeSignal == clamped) return;
        volumeSignal = clamped;
        sync();
    }

    private void sync() {
        setChanged();
        // Only the server sends the block update; a client only marks the change.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!film.isEmpty()) tag.put("Film", film.save(registries));
        // Saves the live position, elapsed time included and truncated, so a reload resumes where
        // playback was.
        tag.putLong("Position", (long) playbackTicks(0.0F));
        tag.putBoolean("Playing", playing);
        tag.putInt("VolumeSignal", volumeSignal);
        tag.putLong("MediaRevision", mediaRevision);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        film = tag.contains("Film") ? ItemStack.parseOptional(registries, tag.getCompound("Film")) : ItemStack.EMPTY;
        positionTicks = tag.getLong("Position");
        // A stored playing flag without a film is dropped.
        playing = tag.getBoolean("Playing") && !film.isEmpty();
        volumeSignal = Math.max(0, Math.min(15, tag.getInt("VolumeSignal")));
        mediaRevision = tag.getLong("MediaRevision");
        // With a level attached, the clock restarts from now and the saved position becomes the
        // new base; without one it is 0 until onLoad resets it.
        startedAtTick = level == null ? 0L : level.getGameTime();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the same fields as the save, including the live position.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
