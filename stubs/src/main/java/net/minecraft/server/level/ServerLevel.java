// Stand-in for Minecraft's ServerLevel: a level owned by the server, with players, saved data, particles and updates to clients.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final List<ServerPlayer> players = new ArrayList<>();
    private BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);

    /** Simplified constructor: dataFolder is where this dimension's SavedData files live. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataFolder) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, dataFolder);
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerChunkCache getChunkSource() { return chunkSource; }
    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
    @Override public List<ServerPlayer> players() { return players; }
    public DimensionDataStorage getDataStorage() { return chunkSource.getDataStorage(); }
    public BlockPos getSharedSpawnPos() { return sharedSpawnPos; }
    /**
     * The angle is ignored here, while Minecraft stores it with the spawn position.
     */
    public void setDefaultSpawnPos(BlockPos pos, float angle) { this.sharedSpawnPos = pos.immutable(); }
    public Entity getEntity(UUID uuid) { return getEntityByUuid(uuid); }
    public Iterable<Entity> getAllEntities() { return entitiesSnapshot(); }

    /**
     * Ignores hasTimeLeft and always advances day time; Minecraft advances it only when the
     * daylight-cycle game rule is on.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        dayTime++;
        tickEntities();
        tickBlockEntities();
    }

    public void addNewPlayer(ServerPlayer player) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(player, this, false)).isCanceled()) return;
        addEntityToLookup(player);
        players.add(player);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        players.remove(player);
    }

    /** Entities other than players are tracked by every player's client (AddEntity before the entity's own updates). */
    @Override
    protected void addEntityToLookup(Entity entity) {
        if (!(entity instanceof ServerPlayer)) {
            sendToPlayers(new ServerGamePacketListenerImpl.AddEntity(entity.getId(), entity.getUUID(), entity.getType(),
                    entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot()));
        }
        super.addEntityToLookup(entity);
    }

    @Override
    protected void removeEntityFromLookup(Entity entity) {
        super.removeEntityFromLookup(entity);
        if (entity instanceof ServerPlayer player) players.remove(player);
        else sendToPlayers(new ServerGamePacketListenerImpl.RemoveEntity(entity.getId()));
    }

    public void sendToPlayers(Object message) {
        for (ServerPlayer player : List.copyOf(players)) player.connection.send(message);
    }

    /**
     * Sends to every player, whatever their distance, and ignores flags; Minecraft sends only to
     * players tracking the block's chunk.
     */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockEntity blockEntity = getBlockEntity(pos);
        Packet<?> packet = blockEntity == null ? null : blockEntity.getUpdatePacket();
        for (ServerPlayer player : List.copyOf(players)) {
            player.connection.send(new ServerGamePacketListenerImpl.BlockUpdate(pos.immutable(), newState));
            if (packet != null) player.connection.send(packet);
        }
    }

    @Override
    protected void emitSound(PlayedSound sound) {
        super.emitSound(sound);
        double range = sound.volume() > 1.0F ? 16.0 * sound.volume() : 16.0;
        for (ServerPlayer player : List.copyOf(players)) {
            if (player != sound.except() && player.distanceToSqr(sound.x(), sound.y(), sound.z()) < range * range) {
                player.connection.send(sound);
            }
        }
    }

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        ServerGamePacketListenerImpl.Particles particles = new ServerGamePacketListenerImpl.Particles(type, x, y, z, count, xDist, yDist, zDist, speed);
        int sent = 0;
        for (ServerPlayer player : List.copyOf(players)) {
            if (player.distanceToSqr(x, y, z) <= 32.0 * 32.0) {
                player.connection.send(particles);
                sent++;
            }
        }
        return sent;
    }

    @Override
    public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
