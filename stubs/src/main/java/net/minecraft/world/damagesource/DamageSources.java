// Stand-in for Minecraft's DamageSources: factory of the common damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    /**
     * Each call builds a new source, unlike Minecraft, which returns cached instances for fixed
     * types.
     */
    public DamageSource generic() { return new DamageSource("generic"); }
    public DamageSource inFire() { return new DamageSource("inFire"); }
    public DamageSource onFire() { return new DamageSource("onFire"); }
    public DamageSource lava() { return new DamageSource("lava"); }
    public DamageSource cactus() { return new DamageSource("cactus"); }
    public DamageSource fellOutOfWorld() { return new DamageSource("outOfWorld"); }
    public DamageSource explosion(Entity direct, Entity causing) { return new DamageSource("explosion", direct, causing); }
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource("mob", mob, mob); }
    public DamageSource playerAttack(Player player) { return new DamageSource("player", player, player); }
}
