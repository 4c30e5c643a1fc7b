/*
 * Builds the container menu for editing the attachments of a film camera that sits either in a
 * player inventory slot or on a camera stand entity. A single int target chooses between them:
 * values from 0 up are inventory slot indices, and a negative value encodes a stand entity id as
 * -id-1. The constructor turns the target into the CameraAccess the superclass needs, and into the
 * two fields that later checks read. Attachment edits write the camera back for creative players
 * and force a stand update on the server, and stillValid keeps the menu open only while the camera
 * stays in place.
 */
package com.melmetec.filmcraft.world.inventory;

import com.google.common.base.Preconditions;
import com.melmetec.filmcraft.content.FilmcraftMenus;
import com.melmetec.filmcraft.content.item.FilmCameraItem;

import io.github.mortuusars.exposure.world.camera.CameraId;
import io.github.mortuusars.exposure.world.entity.CameraStandEntity;
import io.github.mortuusars.exposure.world.inventory.AbstractCameraAttachmentsMenu;
import io.github.mortuusars.exposure.world.inventory.slot.FilteredSlot;
import io.github.mortuusars.exposure.world.item.camera.Attachment;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class VideoCameraAttachmentsMenu
        extends AbstractCameraAttachmentsMenu {
    /**
     * Screen coordinates for the attachment slots, indexed by attachment position. There must be
     * no more attachments than the four entries here.
     */
    private static final int[][] ATTACHMENT_POSITIONS = new int[][]{{13, 42}, {147, 15}, {147, 43}, {147, 71}};
    /**
     * The inventory slot that holds the camera, or -1 when the camera is on a stand.
     */
    private final int cameraSlotIndex;
    /**
     * The stand entity id, or -1 when the camera is in the inventory. Exactly one of this field
     * and cameraSlotIndex is non-negative.
     */
    private final int cameraStandId;
    private final boolean openedFromInventory;

    public VideoCameraAttachmentsMenu(int containerId,
                                      Inventory playerInventory,
                                      int cameraTarget,
                                      boolean openedFromInventory) {
        // createCameraAccess runs before the fields below are set, because it is an argument to
        // super. It throws if the target holds no film camera, so construction fails instead of
        // opening a menu for the wrong item.
        super((MenuType) FilmcraftMenus.VIDEO_CAMERA_ATTACHMENTS.get(), containerId, playerInventory,
                createCameraAccess(playerInventory, cameraTarget));
        this.cameraSlotIndex = isStandTarget(cameraTarget) ? -1 : cameraTarget;
        this.cameraStandId = isStandTarget(cameraTarget) ? decodeStandTarget(cameraTarget) : -1;
        this.openedFromInventory = openedFromInventory;
    }

    /**
     * Maps entity id n to -n-1, so id 0 becomes -1 and id 5 becomes -6. No stand target can then
     * collide with a slot index, and decodeStandTarget reverses the mapping, turning -6 back into
     * 5.
     */
    public static int encodeStandTarget(int standEntityId) {
        return -standEntityId - 1;
    }

    private static boolean isStandTarget(int cameraTarget) {
        return cameraTarget < 0;
    }

    private static int decodeStandTarget(int cameraTarget) {
        return -cameraTarget - 1;
    }

    private static CameraAccess createCameraAccess(Inventory playerInventory, int cameraTarget) {
        // A non-negative target reads the camera from that inventory slot, and
        // InventoryCameraAccess checks that the item is a film camera.
        if (!isStandTarget(cameraTarget)) return new InventoryCameraAccess(playerInventory, cameraTarget);

        int standId = decodeStandTarget(cameraTarget);
        // The stand is looked up in the player's current level. A missing entity, or an entity of
        // another type, fails checkState with an IllegalStateException.
        Entity entity = playerInventory.player.level().getEntity(standId);
        Preconditions.checkState(entity instanceof CameraStandEntity,
                "Cannot open video camera attachments: tripod entity does not exist: " + standId);
        return new StandCameraAccess((CameraStandEntity) entity);
    }

    /**
     * Reads the encoded target as a plain int and then the flag, so the code that writes the open
     * buffer must use this order.
     */
    public static VideoCameraAttachmentsMenu fromBuffer(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
        return new VideoCameraAttachmentsMenu(containerId, playerInventory, buffer.readInt(), buffer.readBoolean());
    }

    public boolean isOpenedFromInventory() {
        return this.openedFromInventory;
    }

    public int getCameraSlotIndex() {
        return this.cameraSlotIndex;
    }

    /**
     * Returns true only for indices 0 to 3, one per attachment position.
     */
    public boolean isMirroredAttachmentSlot(int menuSlotIndex) {
        return menuSlotIndex >= 0 && menuSlotIndex < ATTACHMENT_POSITIONS.length;
    }

    protected void addAttachmentSlots(Container attachmentsContainer) {
        for (int i = 0; i < this.attachments.size(); ++i) {
            Attachment<?> attachment = this.attachments.get(i);
            int[] position = ATTACHMENT_POSITIONS[i];
            // Each slot uses its attachment's item predicate and reports changes to
            // onItemInSlotChanged, which in turn syncs the camera.
            this.addSlot(new FilteredSlot(attachmentsContainer, i, position[0], position[1], 1, this::onItemInSlotChanged, attachment.itemPredicate()));
        }
    }

    protected void addPlayerSlots(Inventory playerInventory) {
        // The main inventory rows use inventory indices 9 to 35 at y 103, 121 and 139. For
        // example, row 1, column 2 is index 2+9+9=20, placed at x 44, y 121.
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                int index = column + row * 9 + 9;
                this.addSlot(this.createPlayerSlot(playerInventory, index, 8 + column * 18, 103 + row * 18));
            }
        }

        // The hotbar, indices 0 to 8, gets its own row at y 161.
        for (int column = 0; column < 9; ++column) this.addSlot(this.createPlayerSlot(playerInventory, column, 8 + column * 18, 161));
    }

    /**
     * When the camera is held in the inventory, its own slot can't be picked up from, placed into
     * or highlighted, so it can't be moved through this menu. With a stand camera the index is -1
     * and every slot behaves normally.
     */
    private Slot createPlayerSlot(Inventory playerInventory, int index, int x, int y) {
        return new Slot(playerInventory, index, x, y) {
            @Override
            public boolean mayPickup(Player player) {
                return super.mayPickup(player)
                        && (VideoCameraAttachmentsMenu.this.cameraSlotIndex < 0 || this.getContainerSlot() != VideoCameraAttachmentsMenu.this.cameraSlotIndex);
            }

            @Override
            public boolean mayPlace(ItemStack itemStack) {
                return (VideoCameraAttachmentsMenu.this.cameraSlotIndex < 0 || this.getContainerSlot() != VideoCameraAttachmentsMenu.this.cameraSlotIndex)
                        && super.mayPlace(itemStack);
            }

            public boolean isHighlightable() {
                return VideoCameraAttachmentsMenu.this.cameraSlotIndex < 0 || this.getContainerSlot() != VideoCameraAttachmentsMenu.this.cameraSlotIndex;
            }
        };
    }

    @Override
    protected void onContainerChanged(Container container) {
        super.onContainerChanged(container);
        this.syncCreativeCamera();
        this.syncCameraStand();
    }

    @Override
    protected void onItemInSlotChanged(FilteredSlot.SlotChangedArgs args) {
        super.onItemInSlotChanged(args);
        this.syncCreativeCamera();
        this.syncCameraStand();
    }

    /**
     * The camera stack is written back into its inventory slot only on the server and only for
     * creative players. With a stand camera the index is -1 and nothing happens.
     */
    private void syncCreativeCamera() {
        if (this.cameraSlotIndex >= 0 && !this.player.level().isClientSide && this.player.isCreative())
            this.player.getInventory().setItem(this.cameraSlotIndex, this.getCameraStack());

    }

    /**
     * Runs on the server only. It looks the stand up by id each time and calls forceUpdate if it
     * still exists, so a stand removed in the meantime is skipped.
     */
    private void syncCameraStand() {
        if (this.cameraStandId >= 0 && !this.player.level().isClientSide) {
            if (this.player.level().getEntity(this.cameraStandId) instanceof CameraStandEntity stand) {
                stand.forceUpdate();
            }
        }
    }

    @Override
    public void removed(Player player) {
        // The stand gets one more update after the superclass close logic, and then the player's
        // inventory menu resumes remote updates.
        super.removed(player);
        this.syncCameraStand();
        player.inventoryMenu.resumeRemoteUpdates();
    }

    @Override
    public boolean stillValid(Player player) {
        // A stand menu stays valid only while the entity exists, still carries a film camera and
        // the player is within interaction range.
        if (this.cameraStandId >= 0) {
            return player.level().getEntity(this.cameraStandId) instanceof CameraStandEntity stand
                    && stand.getCamera().getItem() instanceof FilmCameraItem
                    && stand.isInInteractionRange(player);
        }
        // In the inventory case, the menu stays valid while the item in the camera slot matches
        // the camera id of the menu's camera stack.
        return CameraId.ofStack(this.getCameraStack()).matches(player.getInventory().getItem(this.cameraSlotIndex));
    }

    /**
     * Reads the camera from the inventory slot on every call. The constructor fails at once if
     * that slot doesn't hold a film camera.
     */
    private static final class InventoryCameraAccess implements CameraAccess {
        private final Inventory inventory;
        private final int slot;

        private InventoryCameraAccess(Inventory inventory, int slot) {
            this.inventory = inventory;
            this.slot = slot;
            Preconditions.checkState(this.getStack().getItem() instanceof FilmCameraItem,
                    "Item in camera slot is not a Frame by Frame video camera: " + this.getStack());
        }

        @Override
        public ItemStack getStack() {
            return this.inventory.getItem(this.slot);
        }
    }

    /**
     * Returns the stand's current camera on every call, and the constructor checks that it is a
     * film camera.
     */
    private static final class StandCameraAccess implements CameraAccess {
        private final CameraStandEntity stand;

        private StandCameraAccess(CameraStandEntity stand) {
            this.stand = stand;
            Preconditions.checkState(this.getStack().getItem() instanceof FilmCameraItem,
                    "Camera on tripod is not a Frame by Frame video camera: " + this.getStack());
        }

        @Override
        public ItemStack getStack() {
            return this.stand.getCamera();
        }
    }
}
