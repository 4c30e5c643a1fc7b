// Stand-in for Exposure's CameraStandEntity: a tripod entity holding one camera stack (mounted by using the stand with a camera in hand), which it can fire.
package io.github.mortuusars.exposure.world.entity;

import io.github.mortuusars.exposure.world.item.camera.CameraItem;
import io.github.mortuusars.exposure.world.item.camera.ShutterState;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class CameraStandEntity extends Entity implements CameraHolder {
    private ItemStack camera = ItemStack.EMPTY;
    private UUID ownerId;
    private int updates;

    public CameraStandEntity(EntityType<? extends CameraStandEntity> type, Level level) {
        super(type, level);
    }

    /** The stand's own camera stack (changes to it are the stand's changes). */
    public ItemStack getCamera() {
        return camera;
    }

    public void setCamera(ItemStack camera) {
        this.camera = camera;
        forceUpdate();
    }

    /** Marks the stand's state as changed so it is sent to watching clients. */
    public void forceUpdate() {
        updates++;
        if (level() instanceof ServerLevel server && server.getEntity(getId()) == this) {
            server.sendToPlayers(new ServerGamePacketListenerImpl.EntityUpdate(getId(), getYRot(), getXRot(), camera.copy()));
        }
    }

    @Override
    public void onAddedToLevel() {
        forceUpdate();
    }

    /** How many times the stand's state was marked for sending (for tests). */
    public int getUpdateCount() {
        return updates;
    }

    public void syncRotationToClients() {
        yRotO = getYRot();
        xRotO = getXRot();
        forceUpdate();
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    /** A camera in the player's hand is mounted on a stand that holds none. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (!camera.isEmpty() || !(held.getItem() instanceof CameraItem)) return InteractionResult.PASS;
        if (!level().isClientSide) setCamera(held.split(1));
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    public boolean isInInteractionRange(Player player) {
        return player.canInteractWithEntity(this, 4.0);
    }

    public boolean canUse(Player player) {
        return !isRemoved() && !player.isSpectator() && isInInteractionRange(player);
    }

    public void setOwnerPlayer(Player player) {
        ownerId = player == null ? null : player.getUUID();
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    /** Presses the release of the mounted camera. */
    public void release() {
        if (camera.getItem() instanceof CameraItem cameraItem && cameraItem.release(this, camera).getResult().consumesAction()) {
            forceUpdate();
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && camera.getItem() instanceof CameraItem cameraItem
                && cameraItem.getShutter().getState(camera).shouldClose(level().getGameTime())) {
            cameraItem.getShutter().setState(camera, ShutterState.CLOSED);
            forceUpdate();
        }
    }
}
