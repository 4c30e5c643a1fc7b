// Stand-in for Exposure's AbstractCameraAttachmentsMenu: a menu whose slots edit the attachments stored on a camera stack.
package io.github.mortuusars.exposure.world.inventory;

import io.github.mortuusars.exposure.world.inventory.slot.FilteredSlot;
import io.github.mortuusars.exposure.world.item.camera.Attachment;
import io.github.mortuusars.exposure.world.item.camera.CameraItem;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractCameraAttachmentsMenu extends AbstractContainerMenu {
    /** Where the edited camera stack lives (an inventory slot, a stand...); read live. */
    public interface CameraAccess {
        ItemStack getStack();
    }

    protected final Player player;
    protected final CameraAccess cameraAccess;
    protected final List<Attachment<?>> attachments;
    protected final SimpleContainer attachmentsContainer;

    protected AbstractCameraAttachmentsMenu(MenuType<?> type, int containerId, Inventory playerInventory, CameraAccess cameraAccess) {
        super(type, containerId);
        this.player = playerInventory.player;
        this.cameraAccess = cameraAccess;
        this.attachments = ((CameraItem) cameraAccess.getStack().getItem()).getAttachments();
        this.attachmentsContainer = new SimpleContainer(attachments.size());
        for (int i = 0; i < attachments.size(); i++) {
            attachmentsContainer.setItem(i, attachments.get(i).get(cameraAccess.getStack()).getCopy());
        }
        attachmentsContainer.addListener(this::onContainerChanged);
        addAttachmentSlots(attachmentsContainer);
        addPlayerSlots(playerInventory);
    }

    protected abstract void addAttachmentSlots(Container attachmentsContainer);

    protected abstract void addPlayerSlots(Inventory playerInventory);

    public CameraAccess getCamera() {
        return cameraAccess;
    }

    public ItemStack getCameraStack() {
        return cameraAccess.getStack();
    }

    /** Writes every attachment slot back onto the camera stack. */
    protected void onContainerChanged(Container container) {
        ItemStack camera = getCameraStack();
        if (!(camera.getItem() instanceof CameraItem)) {
            return;
        }
        for (int i = 0; i < attachments.size(); i++) {
            attachments.get(i).set(camera, container.getItem(i));
        }
    }

    /** Plays the attachment's inserted or removed sound on the server. */
    protected void onItemInSlotChanged(FilteredSlot.SlotChangedArgs args) {
        if (player.level().isClientSide || args.slot().getContainerSlot() >= attachments.size()) {
            return;
        }
        Attachment<?> attachment = attachments.get(args.slot().getContainerSlot());
        boolean inserted = !args.newStack().isEmpty() && !ItemStack.isSameItemSameComponents(args.oldStack(), args.newStack());
        boolean removed = args.newStack().isEmpty() && !args.oldStack().isEmpty();
        Supplier<SoundEvent> sound = inserted ? attachment.insertedSound() : removed ? attachment.removedSound() : null;
        if (sound != null) {
            player.level().playSound(null, player, sound.get(), SoundSource.PLAYERS, 0.9f, 1f);
        }
    }

    /** Shift-click: attachments go to the player's slots; other items go to the first attachment slot that takes them. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        int attachmentSlots = attachments.size();
        if (index < attachmentSlots) {
            if (!moveItemStackTo(stack, attachmentSlots, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 0, attachmentSlots, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        if (stack.getCount() == original.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, stack);
        return original;
    }

    /** Closing puts the camera back together. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        ItemStack camera = getCameraStack();
        if (camera.getItem() instanceof CameraItem cameraItem) {
            cameraItem.setDisassembled(camera, false);
        }
    }
}
