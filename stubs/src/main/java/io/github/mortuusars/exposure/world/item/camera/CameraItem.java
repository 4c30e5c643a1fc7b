// Stand-in for Exposure's CameraItem: a camera with attachments, an id, on/off state, shutter and timer kept on its stack.
package io.github.mortuusars.exposure.world.item.camera;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.world.camera.CameraId;
import io.github.mortuusars.exposure.world.entity.CameraHolder;
import io.github.mortuusars.exposure.world.item.FilmItem;

import java.util.List;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class CameraItem extends Item {
    /** Shutter speed of a plain release, in ticks. */
    private static final int SHUTTER_TICKS = 4;

    private final Shutter shutter = new Shutter();
    private final CameraTimer timer = new CameraTimer();
    private List<Attachment<?>> attachments;

    public CameraItem(Properties properties) {
        super(properties);
    }

    protected List<Attachment<?>> defineAttachments() {
        return List.of(Attachment.FILM, Attachment.FLASH, Attachment.LENS, Attachment.FILTER);
    }

    public List<Attachment<?>> getAttachments() {
        if (attachments == null) {
            attachments = List.copyOf(defineAttachments());
        }
        return attachments;
    }

    public Attachment<?> getFilmAttachment() {
        return Attachment.FILM;
    }

    /** The post shader of the filter attachment, if the filter is one. */
    public java.util.Optional<net.minecraft.resources.ResourceLocation> getFilterShaderLocation(net.minecraft.core.RegistryAccess registryAccess, ItemStack camera) {
        return io.github.mortuusars.exposure.data.Filters.of(registryAccess, Attachment.FILTER.get(camera).getForReading())
                .map(io.github.mortuusars.exposure.data.Filters.Filter::shader);
    }

    public Shutter getShutter() {
        return shutter;
    }

    public CameraTimer getTimer() {
        return timer;
    }

    public CameraId getOrCreateId(ItemStack camera) {
        CameraId id = CameraId.ofStack(camera);
        if (id.isEmpty()) {
            id = CameraId.create();
            camera.set(Exposure.DataComponents.CAMERA_ID, id);
        }
        return id;
    }

    public boolean isActive(ItemStack camera) {
        return camera.getOrDefault(Exposure.DataComponents.CAMERA_ACTIVE, false);
    }

    public void setActive(ItemStack camera, boolean active) {
        if (active) {
            camera.set(Exposure.DataComponents.CAMERA_ACTIVE, true);
        } else {
            camera.remove(Exposure.DataComponents.CAMERA_ACTIVE);
        }
    }

    public boolean isDisassembled(ItemStack camera) {
        return camera.getOrDefault(Exposure.DataComponents.CAMERA_DISASSEMBLED, false);
    }

    public void setDisassembled(ItemStack camera, boolean disassembled) {
        if (disassembled) {
            camera.set(Exposure.DataComponents.CAMERA_DISASSEMBLED, true);
        } else {
            camera.remove(Exposure.DataComponents.CAMERA_DISASSEMBLED);
        }
    }

    /** Using a camera raises it (turns it on) or lowers it again. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack camera = player.getItemInHand(hand);
        getOrCreateId(camera);
        setActive(camera, !isActive(camera));
        return InteractionResultHolder.consume(camera);
    }

    /** A photo needs a raised camera with a closed shutter and film that has a frame left. */
    public boolean canTakePhoto(CameraHolder holder, ItemStack camera) {
        if (!isActive(camera) || isDisassembled(camera) || shutter.isOpen(camera)) {
            return false;
        }
        ItemStack film = Attachment.FILM.get(camera).getForReading();
        return film.getItem() instanceof FilmItem filmItem && filmItem.canAddFrame(film);
    }

    /** Pressing the release: opens the shutter and exposes one frame of the loaded film. */
    public InteractionResultHolder<ItemStack> release(CameraHolder holder, ItemStack camera) {
        if (!canTakePhoto(holder, camera)) {
            return InteractionResultHolder.fail(camera);
        }
        Entity entity = holder.asHolderEntity();
        Level level = entity.level();
        shutter.setState(camera, ShutterState.open(level.getGameTime(), SHUTTER_TICKS));
        ItemStack film = Attachment.FILM.get(camera).getCopy();
        ((FilmItem) film.getItem()).addFrame(film);
        Attachment.FILM.set(camera, film);
        level.playSound(null, entity, Exposure.SoundEvents.SHUTTER_OPEN.get(), SoundSource.PLAYERS, 1f, 1f);
        return InteractionResultHolder.success(camera);
    }

    /** Closes the shutter once its time is up. */
    @Override
    public void inventoryTick(ItemStack camera, Level level, Entity entity, int slotId, boolean isSelected) {
        if (!level.isClientSide && shutter.getState(camera).shouldClose(level.getGameTime())) {
            shutter.setState(camera, ShutterState.CLOSED);
            level.playSound(null, entity, Exposure.SoundEvents.SHUTTER_CLOSE.get(), SoundSource.PLAYERS, 1f, 1f);
        }
    }
}
