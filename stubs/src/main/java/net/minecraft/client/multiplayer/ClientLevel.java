// Stand-in for Minecraft's ClientLevel: the client's copy of a level (blocks, entities, time) that ticks its entities and plays sounds locally.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final ClientChunkCache chunkSource;
    private final Minecraft minecraft = Minecraft.getInstance();
    private final List<AbstractClientPlayer> players = new ArrayList<>();

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension) {
        super(dimension, true);
        this.connection = connection;
        this.chunkSource = new ClientChunkCache(this);
    }

    @Override public ClientChunkCache getChunkSource() { return chunkSource; }
    @Override public RegistryAccess registryAccess() { return connection.registryAccess(); }
    @Override public List<AbstractClientPlayer> players() { return players; }

    public Iterable<Entity> entitiesForRendering() { return entitiesSnapshot(); }

    public int getEntityCount() { return entitiesSnapshot().size(); }

    public void addEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) return;
        removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
        entity.setLevel(this);
        addEntityToLookup(entity);
        if (entity instanceof AbstractClientPlayer player) players.add(player);
    }

    public void removeEntity(int entityId, Entity.RemovalReason reason) {
        Entity entity = getEntity(entityId);
        if (entity != null) entity.setRemoved(reason);
    }

    @Override
    protected void removeEntityFromLookup(Entity entity) {
        super.removeEntityFromLookup(entity);
        players.remove(entity);
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        dayTime++;
    }

    public void tickEntities() {
        super.tickEntities();
    }

    /**
     * tickDayTime is ignored and tick always advances dayTime here, whereas in Minecraft day time
     * stands still when the server reports that the daylight cycle is off.
     */
    public void setTimeFromServer(long gameTime, long dayTime, boolean tickDayTime) {
        this.gameTime = gameTime;
        this.dayTime = dayTime;
    }

    /** A level sound reaches the speakers on the client only when the local player caused it (the server sends it to everyone else). */
    @Override
    protected void emitSound(PlayedSound sound) {
        super.emitSound(sound);
        if (sound.except() != null && sound.except() == minecraft.player) {
            playLocalSound(sound.x(), sound.y(), sound.z(), sound.sound(), sound.source(), sound.volume(), sound.pitch(), false);
        }
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
        // distanceDelay is ignored here, whereas Minecraft, when it is true, delays the sound by
        // its distance from the camera.
        minecraft.getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, RandomSource.create(random.nextLong()), x, y, z));
    }

    public ClientPacketListener getConnection() { return connection; }

    @Override
    public String toString() { return "ClientLevel"; }
}
