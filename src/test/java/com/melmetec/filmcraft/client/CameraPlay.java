package com.melmetec.filmcraft.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.item.FilmCameraItem;
import com.melmetec.filmcraft.content.item.VideoFilmItem;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.world.entity.CameraStandEntity;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/** The player's part shared by the camera tests: a film camera in hand or on a stand, mouse and keys. */
final class CameraPlay {
    private CameraPlay() {
    }

    /** A film camera with a fresh reel of the given film (none when null). */
    static ItemStack camera(Supplier<Item> film, FilmCameraItem.VideoSettings settings) {
        TestGame.minecraft();
        ItemStack camera = new ItemStack(FilmcraftItems.FILM_CAMERA.get());
        FilmCameraItem item = (FilmCameraItem) camera.getItem();
        if (film != null) {
            ItemStack reel = new ItemStack(film.get());
            VideoFilmItem.getOrCreateReelId(reel);
            item.setLoadedFilm(camera, reel);
        }
        if (settings != null) FilmCameraItem.setVideoSettings(camera, settings);
        return camera;
    }

    /** The server puts the camera in the player's first hotbar slot; the client sees it two ticks later, looking up at nothing. */
    static ServerPlayer hold(ItemStack camera) {
        ServerPlayer player = TestGame.freshPlayer();
        Minecraft minecraft = TestGame.minecraft();
        minecraft.setScreen(null);
        minecraft.player.setXRot(-90.0F);
        player.getInventory().setItem(0, camera);
        player.inventoryMenu.broadcastChanges();
        TestGame.tick(2);
        return player;
    }

    /** The player right-clicks the top of the block at pos with what it holds. */
    static void useOn(BlockPos pos) {
        TestGame.lookAt(Vec3.atCenterOf(pos).add(0.0, 0.45, 0.0));
        TestGame.tick(2);
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        TestGame.tick(2);
    }

    /** A camera stand that the player places on a block two blocks away, then mounts the camera on, by right-clicks; the player looks at it. */
    static CameraStandEntity stand(ItemStack camera) {
        hold(new ItemStack(Exposure.Items.CAMERA_STAND.get()));
        BlockPos support = new BlockPos(2, 63, 0);
        TestGame.level().setBlockAndUpdate(support, Blocks.STONE.defaultBlockState());
        useOn(support);
        TestGame.level().removeBlock(support, false);
        CameraStandEntity stand = TestGame.level().getEntitiesOfClass(CameraStandEntity.class, new AABB(support.above())).getFirst();
        hold(camera);
        TestGame.lookAt(stand.getBoundingBox().getCenter());
        TestGame.tick(1);
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        TestGame.tick(2);
        return stand;
    }

    static ItemStack serverCamera(ServerPlayer player) {
        return player.getInventory().getItem(0);
    }

    static ItemStack film(ItemStack camera) {
        return ((FilmCameraItem) camera.getItem()).getLoadedFilm(camera);
    }

    static void mouse(int button, int action) {
        Minecraft minecraft = TestGame.minecraft();
        minecraft.mouseHandler.onPress(minecraft.getWindow().getWindow(), button, action, 0);
    }

    static void click(int button) {
        mouse(button, 1);
        mouse(button, 0);
    }

    static void scroll(double amount, int times) {
        Minecraft minecraft = TestGame.minecraft();
        for (int i = 0; i < times; i++) minecraft.mouseHandler.onScroll(minecraft.getWindow().getWindow(), 0, amount);
        TestGame.tick(2);
    }

    static void key(int key, int action) {
        Minecraft minecraft = TestGame.minecraft();
        minecraft.keyboardHandler.keyPress(minecraft.getWindow().getWindow(), key, 0, action, 0);
    }

    /** Moves the cursor onto the centre of the control drawn last frame with the given texture. */
    static void pointAt(String texture) {
        Minecraft minecraft = TestGame.minecraft();
        GuiGraphics.Blit blit = minecraft.lastFrameGraphics().blits().stream()
                .filter(drawn -> drawn.texture().getPath().contains(texture)).findFirst().orElseThrow();
        double scale = (double) minecraft.getWindow().getScreenWidth() / minecraft.getWindow().getGuiScaledWidth();
        minecraft.mouseHandler.onMove(minecraft.getWindow().getWindow(),
                (blit.x() + blit.width() / 2.0) * scale, (blit.y() + blit.height() / 2.0) * scale);
    }

    /** Opens the viewfinder, presses the shutter for a frame and lets go; gives what the recorder said. */
    static String shoot(ItemStack camera, boolean chat) {
        hold(camera);
        Minecraft minecraft = TestGame.minecraft();
        minecraft.gui.setOverlayMessage(null, false);
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        mouse(GLFW.GLFW_MOUSE_BUTTON_LEFT, 1);
        TestGame.tick(2);
        assertFalse(FilmCameraRecorder.isRecording());
        mouse(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0);
        key(GLFW.GLFW_KEY_ESCAPE, 1);
        key(GLFW.GLFW_KEY_ESCAPE, 0);
        List<Component> messages = minecraft.gui.getChat().messages();
        return chat ? messages.getLast().getString() : minecraft.gui.getOverlayMessage().getString();
    }

    /** Ticks (with a short pause, as frames take real time) until the condition holds. */
    static void tickUntil(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            TestGame.tick(1);
            Thread.sleep(15);
        }
        assertTrue(condition.getAsBoolean(), what);
    }
}
