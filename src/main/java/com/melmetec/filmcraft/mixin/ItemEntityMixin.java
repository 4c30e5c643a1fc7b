/*
 * Detects when a dropped item entity is destroyed by damage and reports a snapshot of its stack to
 * ReelDestructionTracker. The injection at the start of hurt copies the stack into a field on the
 * entity. The injection at its return takes that field and clears it, so the two run as a pair
 * around each hurt call.
 */
package com.melmetec.filmcraft.mixin;

import com.melmetec.filmcraft.content.ReelDestructionTracker;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemEntity.class)
abstract class ItemEntityMixin {
    @Unique
    private ItemStack filmcraft$stackBeforeDamage = ItemStack.EMPTY;

    @Inject(method = "hurt", at = @At("HEAD"))
    private void filmcraft$captureDamagedReel(DamageSource damageSource, float amount,
            CallbackInfoReturnable<Boolean> callback) {
        // The stack is copied so that changes to the live stack during hurt do not alter the
        // snapshot.
        filmcraft$stackBeforeDamage = ((ItemEntity) (Object) this).getItem().copy();
    }

    @Inject(method = "hurt", at = @At("RETURN"))
    private void filmcraft$deleteDestroyedReel(DamageSource damageSource, float amount,
            CallbackInfoReturnable<Boolean> callback) {
        ItemEntity itemEntity = (ItemEntity) (Object) this;
        ItemStack stackBeforeDamage = filmcraft$stackBeforeDamage;
        // The field is cleared before the check so that a snapshot never carries into a later hurt
        // call.
        filmcraft$stackBeforeDamage = ItemStack.EMPTY;
        // A report is made only when this call left the entity removed on a server level and a
        // non-empty stack was captured.
        if (itemEntity.isRemoved() && itemEntity.level() instanceof ServerLevel serverLevel && !stackBeforeDamage.isEmpty()) {
            ReelDestructionTracker.itemDestroyed(stackBeforeDamage, serverLevel.getServer());
        }
    }
}
