// Stand-in for Minecraft's Level: blocks and block entities in chunks, entities by id/UUID, time, signals, sounds.
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    /**
     * One fixed build range for every dimension, unlike Minecraft, where the range comes from each
     * dimension's type.
     */
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final Map<BlockPos, Integer> signals = new HashMap<>();
    private final Deque<PlayedSound> recentSounds = new ArrayDeque<>();
    private DamageSources damageSources;
    protected long gameTime;
    protected long dayTime;

    /** A sound played in this level (kept so callers and tests can see what was played). */
    public record PlayedSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public RandomSource getRandom() { return random; }
    @Override public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long dayTime) { this.dayTime = dayTime; }
    private static final RecipeManager RECIPES = new RecipeManager();

    public RecipeManager getRecipeManager() { return RECIPES; }
    /**
     * Judged from day time alone (13000 to 22999 of each 24000), unlike Minecraft, which goes by
     * sky darkening, so weather counts too.
     */
    public boolean isNight() { return dayTime % 24000L >= 13000L && dayTime % 24000L < 23000L; }
    /** The stand-in world has no terrain to load: every chunk counts as loaded. */
    public boolean hasChunkAt(BlockPos pos) { return true; }

    /**
     * Any block that is not air counts as cover, unlike Minecraft, which goes by the sky light
     * level.
     */
    public boolean canSeeSky(BlockPos pos) {
        for (BlockPos above = pos; above.getY() < 320; above = above.above()) {
            if (!getBlockState(above).isAir()) return false;
        }
        return true;
    }
    @Override public MinecraftServer getServer() { return null; }
    public abstract ChunkSource getChunkSource();
    public abstract RegistryAccess registryAccess();
    public abstract List<? extends Player> players();

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources();
        return damageSources;
    }

    public static boolean isInSpawnableBounds(BlockPos pos) { return pos.getY() >= MIN_Y && pos.getY() <= MAX_Y; }
    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < MIN_Y || pos.getY() > MAX_Y; }
    /**
     * Loaded means only inside build height here, while Minecraft also needs the chunk to be
     * loaded.
     */
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos); }

    public LevelChunk getChunk(int x, int z) { return getChunkSource().getChunk(x, z, true); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside build height this is plain air, where Minecraft gives void air; an absent chunk
        // reads as air instead of being loaded.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        LevelChunk chunk = getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        // Only the client-update and neighbour bits are read; unlike Minecraft, neighbour shapes
        // are never updated.
        BlockState old = getChunkAt(pos).setBlockState(pos, state, (flags & 64) != 0);
        if (old == null) return false;
        BlockState now = getBlockState(pos);
        if ((flags & Block.UPDATE_CLIENTS) != 0 && !isClientSide) sendBlockUpdated(pos, old, now, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, old.getBlock());
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always leaves air, where Minecraft leaves the block of any fluid that was there.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (isMoving ? 64 : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock) Block.dropResources(state, this, pos);
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        LevelChunk chunk = getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (isOutsideBuildHeight(pos)) return;
        getChunkAt(pos).addAndRegisterBlockEntity(blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk chunk = getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk != null) chunk.removeBlockEntity(pos);
    }

    public void blockEntityChanged(BlockPos pos) {
        LevelChunk chunk = getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk != null) chunk.setUnsaved(true);
    }

    /**
     * Does nothing here, unlike Minecraft, where the server queues the change for clients and a
     * client level re-renders it.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Runs the ticker of every loaded block entity whose block provides one. */
    protected void tickBlockEntities() {
        List<BlockEntity> blockEntities = new ArrayList<>();
        for (LevelChunk chunk : getChunkSource().loadedChunks()) blockEntities.addAll(chunk.getBlockEntities().values());
        for (BlockEntity blockEntity : blockEntities) {
            if (blockEntity.isRemoved() || getBlockEntity(blockEntity.getBlockPos()) != blockEntity) continue;
            tickBlockEntity(blockEntity);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T blockEntity) {
        BlockState state = getBlockState(blockEntity.getBlockPos());
        BlockEntityTicker<T> ticker = state.getTicker(this, (net.minecraft.world.level.block.entity.BlockEntityType<T>) blockEntity.getType());
        if (ticker != null) ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
    }

    public void updateNeighborsAt(BlockPos pos, Block sourceBlock) {
        // Neighbours are told at once in Direction order, unlike Minecraft, which queues updates
        // and visits west, east, down, up, north, south.
        for (Direction direction : Direction.values()) neighborChanged(pos.relative(direction), sourceBlock, pos);
    }

    public void neighborChanged(BlockPos pos, Block sourceBlock, BlockPos sourcePos) {
        if (!isClientSide) getBlockState(pos).handleNeighborChanged(this, pos, sourceBlock, sourcePos, false);
    }

    /** Sets the redstone power emitted at a position (a plain stand-in for wires and torches) and updates neighbours. */
    public void setSignal(BlockPos pos, int power) {
        int clamped = Math.max(0, Math.min(15, power));
        Integer previous = clamped == 0 ? signals.remove(pos.immutable()) : signals.put(pos.immutable(), clamped);
        if (previous == null ? clamped != 0 : previous != clamped) updateNeighborsAt(pos, getBlockState(pos).getBlock());
    }

    public int getSignal(BlockPos pos, Direction direction) {
        // Power passed through solid blocks is not counted, unlike Minecraft.
        return Math.max(signals.getOrDefault(pos, 0), getBlockState(pos).getSignal(this, pos, direction));
    }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(direction), direction));
            if (best >= 15) return 15;
        }
        return best;
    }

    public boolean hasNeighborSignal(BlockPos pos) { return getBestNeighborSignal(pos) > 0; }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        emitSound(new PlayedSound(except, x, y, z, sound, source, volume, pitch));
    }

    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch);
    }

    /** Where every played sound goes; the server sends it to nearby players, a client level plays it. */
    protected void emitSound(PlayedSound sound) {
        recentSounds.addLast(sound);
        while (recentSounds.size() > 256) recentSounds.removeFirst();
    }

    public List<PlayedSound> recentSounds() { return List.copyOf(recentSounds); }

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) return false;
        // A second entity with a UUID already present is still added, replacing the first in the
        // UUID map; Minecraft refuses it.
        addEntityToLookup(entity);
        return true;
    }

    protected void addEntityToLookup(Entity entity) {
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        entity.setLevelCallback(new EntityInLevelCallback() {
            @Override public void onMove() {}
            @Override public void onRemove(Entity.RemovalReason reason) { removeEntityFromLookup(entity); }
        });
        entity.onAddedToLevel();
    }

    protected void removeEntityFromLookup(Entity entity) {
        entitiesById.remove(entity.getId(), entity);
        entitiesByUuid.remove(entity.getUUID(), entity);
        entity.setLevelCallback(EntityInLevelCallback.NULL);
        entity.onRemovedFromLevel();
    }

    public Entity getEntity(int id) { return entitiesById.get(id); }

    protected Entity getEntityByUuid(UUID uuid) { return entitiesByUuid.get(uuid); }

    /** A snapshot of every entity in this level. */
    public List<Entity> entitiesSnapshot() { return new ArrayList<>(entitiesById.values()); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(area)) {
                T cast = type.cast(entity);
                if (filter.test(cast)) found.add(cast);
            }
        }
        return found;
    }

    /** Ticks every entity once (a server player's Player#tick runs from its connection instead). */
    protected void tickEntities() {
        for (Entity entity : entitiesSnapshot()) {
            if (entity.isRemoved()) continue;
            entity.tickCount++;
            entity.tick();
        }
    }
}
