/*
 * Plays client-side scenarios in a client game started by GameClassLoader with the mixins applied;
 * each JUnit method passes a static method name to run. The scenarios act as a player would,
 * sending synthetic key, mouse and character input to the client's handlers. Between steps they
 * tick the game through TestGame so server changes reach the client. holding and stand reset the
 * player and place a camera or a stand. tickUntil and tickAndWait let real time pass for recording
 * and sound.
 */
package com.melmetec.filmcraft.mixin.client;

import static org.junit.jupiter.api.Assertions.*;

import com.melmetec.filmcraft.TestGame;
import com.melmetec.filmcraft.client.CameraClientControls;
import com.melmetec.filmcraft.client.FilmCameraRecorder;
import com.melmetec.filmcraft.client.OpenAlLoopbackOutput;
import com.melmetec.filmcraft.client.RecordedOggFlacDecoder;
import com.melmetec.filmcraft.client.TimedCameraFrameRenderer;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.item.FilmCameraItem;
import com.melmetec.filmcraft.content.item.VideoFilmItem;
import com.melmetec.filmcraft.network.RemoteVideoShutterPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.terraformersmc.mod_menu.util.mod.neoforge.NeoforgeMod;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.client.gui.screen.ItemRenameScreen;
import io.github.mortuusars.exposure.world.entity.CameraStandEntity;
import io.github.mortuusars.exposure.world.inventory.ItemRenameMenu;
import io.github.mortuusars.exposure.world.item.camera.Attachment;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.fml.loading.mixin.GameClassLoader;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.openal.ALC10;

/** The client mixins' jobs, each played in the client started inside the class loader that applies the mixins. */
class MixinClientJobsTest {
    /**
     * 22 prefix characters plus 2026 make exactly 2048; rename types one character more to show
     * the box stops at this length.
     */
    private static final String URL = "https://example.com/v/" + "a".repeat(2048 - 22);

    @Test
    void theAnvilAndExposuresRenameBoxTakeALongUrlForAnInterplanarProjector() throws Throwable {
        run("rename");
    }

    @Test
    void theRenderCameraIsAtTheStandsLensWhenViewingThroughItAndCapturingItsFrame() throws Throwable {
        run("standLens");
    }

    @Test
    void armPosesForTheTripodTheHandheldViewfinderAndTheSelfieStick() throws Throwable {
        run("armPoses");
    }

    @Test
    void exposuresCreativeTabGetsItsBannerRows() throws Throwable {
        run("creativeBanners");
    }

    @Test
    void gameSoundGoesThroughTheLoopbackIntoATakesAudio() throws Throwable {
        run("loopback");
    }

    @Test
    void theViewfinderCloseKeyIsConsumedWhileTheViewfinderIsOpen() throws Throwable {
        run("closeKey");
    }

    @Test
    void theModListGivesNoSourceLinkForThisModsBlankSource() throws Throwable {
        run("modListSource");
    }

    /** This JVM also holds the client tests' game without mixins: its GL and OpenAL contexts are made current again. */
    private static void run(String scenario) throws Throwable {
        // The test is skipped, not failed, unless the filmcraft.dist system property is client.
        Assumptions.assumeTrue("client".equals(System.getProperty("filmcraft.dist")), "client tests run in the client JVM");
        // Zero means no context was current, and such a value is not restored below.
        long gl = GLFW.glfwGetCurrentContext();
        long al = ALC10.alcGetCurrentContext();
        try {
            // An exception from the scenario still propagates, but only after the finally has
            // restored the contexts.
            GameClassLoader.run(Dist.CLIENT, MixinClientJobsTest.class, scenario);
        } finally {
            if (gl != 0L) GLFW.glfwMakeContextCurrent(gl);
            if (al != 0L) ALC10.alcMakeContextCurrent(al);
        }
    }

    static void rename() {
        ServerPlayer player = holding(new ItemStack(Exposure.Items.INTERPLANAR_PROJECTOR.get()));
        Minecraft minecraft = Minecraft.getInstance();
        // The anvil is opened on the server; the two ticks let the client receive it and open its
        // AnvilScreen.
        player.openMenu(new SimpleMenuProvider((menuId, inventory, opener) -> new AnvilMenu(menuId, inventory), Component.empty()));
        TestGame.tick(2);
        AnvilScreen screen = assertInstanceOf(AnvilScreen.class, minecraft.screen);
        // From the first hotbar slot (30 in the anvil menu) into the first input.
        int id = minecraft.player.containerMenu.containerId;
        // Slots 3 to 29 are the main inventory, so the hotbar starts at 30; one pickup click lifts
        // the projector onto the cursor and the next drops it.
        minecraft.gameMode.handleInventoryMouseClick(id, 30, 0, ClickType.PICKUP, minecraft.player);
        minecraft.gameMode.handleInventoryMouseClick(id, 0, 0, ClickType.PICKUP, minecraft.player);
        TestGame.tick(2);
        // The box holds the projector's name: select it all and type over it.
        minecraft.keyboardHandler.keyPress(0L, GLFW.GLFW_KEY_LEFT_CONTROL, 0, 1, 0);
        key(GLFW.GLFW_KEY_A);
        minecraft.keyboardHandler.keyPress(0L, GLFW.GLFW_KEY_LEFT_CONTROL, 0, 0, 0);
        // 2049 characters are typed and the box keeps the first 2048, so the trailing x is dropped
        // and the value equals URL.
        type(URL + "x");
        TestGame.tick(2);
        assertEquals(URL, ((EditBox) screen.getFocused()).getValue());
        // The name also reached the server, whose anvil result slot shows the full URL.
        assertEquals(URL, player.containerMenu.getSlot(2).getItem().getHoverName().getString());
        key(GLFW.GLFW_KEY_ESCAPE);
        TestGame.tick(2);

        // holding gives a new player with a new projector in hotbar slot 0 for the rename menu.
        player = holding(new ItemStack(Exposure.Items.INTERPLANAR_PROJECTOR.get()));
        // The int written to the opening data matches the slot index 0 given to the server's menu.
        player.openMenu(new SimpleMenuProvider((menuId, inventory, opener) -> new ItemRenameMenu(menuId, inventory, 0), Component.empty()),
                buffer -> buffer.writeInt(0));
        TestGame.tick(2);
        assertInstanceOf(ItemRenameScreen.class, minecraft.screen);
        // Again one character more than the limit is typed, and Enter applies the name.
        type(URL + "x");
        key(GLFW.GLFW_KEY_ENTER);
        TestGame.tick(2);
        // The name is read from the server player's inventory, so it shows the full URL crossed
        // the network.
        assertEquals(URL, player.getInventory().getItem(0).getHoverName().getString());
    }

    static void standLens() {
        CameraStandEntity stand = stand(FilmcraftItems.COLOR_VIDEO_FILM.get(), true);
        List<Vec3> captured = new ArrayList<>();
        // Positions are recorded only while the frame renderer captures with this stand as the
        // camera entity; stand is the client-side copy, so the identity check can match.
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            if (TimedCameraFrameRenderer.isRenderingCameraFrame() && event.getCamera().getEntity() == stand) {
                captured.add(event.getCamera().getPosition());
            }
        });
        Minecraft minecraft = Minecraft.getInstance();
        // The right click lands on the stand that stand() put under the crosshair and starts
        // viewing through it.
        mouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        TestGame.tick(1);
        assertTrue(CameraClientControls.isViewingThrough(stand));
        // While viewing, the main camera sits at the stand's lens, within 1e-4 blocks.
        assertEquals(0.0, lens(stand).distanceTo(minecraft.gameRenderer.getMainCamera().getPosition()), 1.0E-4);
        key(GLFW.GLFW_KEY_ESCAPE);

        // A linked shutter button fires the stand: its frame is rendered from the stand's lens.
        PacketDistributor.sendToPlayer(TestGame.player(), new RemoteVideoShutterPayload(stand.getId(), false));
        // Waits for at least one captured position and for recording to end, for up to 300 rounds
        // of a tick plus 15 ms.
        tickUntil(() -> !captured.isEmpty() && !FilmCameraRecorder.isRecording());
        assertEquals(0.0, lens(stand).distanceTo(captured.getFirst()), 1.0E-4);
        removeStand(stand);
    }

    static void armPoses() {
        CameraStandEntity stand = stand(FilmcraftItems.COLOR_VIDEO_FILM.get(), false);
        mouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        // posedPlayer renders the local player, so the model's arm angles hold the current pose.
        HumanoidModel<?> model = posedPlayer();
        assertEquals(List.of(-Mth.HALF_PI, -Mth.HALF_PI, 0.0F, 0.0F), List.of(model.rightArm.xRot, model.leftArm.xRot,
                model.rightArm.yRot, model.leftArm.yRot), "both arms straight to the tripod");
        key(GLFW.GLFW_KEY_ESCAPE);
        removeStand(stand);

        // With the stand gone, the player holds a camera loaded with film, and the right click
        // opens its viewfinder.
        holding(camera(FilmcraftItems.COLOR_VIDEO_FILM.get()));
        mouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        model = posedPlayer();
        // With the 20 degree pitch that posedPlayer sets, head.xRot is about 0.349, so the camera
        // arm sits at about -1.222.
        assertEquals(model.head.xRot - Mth.HALF_PI, model.rightArm.xRot, 1.0E-6, "camera arm along the view");
        assertEquals(model.head.xRot - 2.1816616F, model.leftArm.xRot, 1.0E-6, "supporting arm raised");
        // F5 changes the camera perspective while the viewfinder stays open.
        key(GLFW.GLFW_KEY_F5);
        model = posedPlayer();
        assertEquals(model.head.yRot - 0.25F, model.rightArm.yRot, 1.0E-6, "selfie stick arm");
        // The stick arm rises by 13 percent of the head pitch's size: 0.349 + 0.045 - 1.571 gives
        // about -1.176.
        assertEquals(model.head.xRot + Math.abs(model.head.xRot * 0.13F) - Mth.HALF_PI, model.rightArm.xRot, 1.0E-6);
        key(GLFW.GLFW_KEY_ESCAPE);
        TestGame.tick(2);
    }

    static void creativeBanners() {
        holding(ItemStack.EMPTY);
        Minecraft minecraft = Minecraft.getInstance();
        // The screen is opened on the client directly, without the server.
        CreativeModeInventoryScreen screen = new CreativeModeInventoryScreen(minecraft.player, false);
        minecraft.setScreen(screen);
        List<CreativeModeTab> tabs = new ArrayList<>();
        BuiltInRegistries.CREATIVE_MODE_TAB.forEach(tabs::add);
        // The tab's index in registry order is used as its column in the click position below.
        int tab = tabs.indexOf(Exposure.CreativeTabs.EXPOSURE.get());
        // A click on the tab, above the window.
        double scale = (double) minecraft.getWindow().getScreenWidth() / minecraft.getWindow().getGuiScaledWidth();
        // The creative window is 195 by 136, so its left edge is at (width - 195) / 2; each tab is
        // 27 wide, +13 aims at its middle, and -12 above the top edge is on the tab row. scale
        // turns GUI coordinates into the window pixels onMove expects; with a scaled width of 427,
        // tab 2 is at 116 + 54 + 13 = 183.
        minecraft.mouseHandler.onMove(0L, ((screen.width - 195) / 2 + 27 * tab + 13) * scale, ((screen.height - 136) / 2 - 12) * scale);
        mouse(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        TestGame.tick(1);

        List<ItemStack> items = screen.getMenu().items;
        int fbf = 0;
        // fbf stops at the first stack from this mod, judged by whether the item's string contains
        // filmcraft, that is not the photo box or the shutter button; it reaches items.size() if
        // there is none.
        while (fbf < items.size() && (items.get(fbf).isEmpty() || items.get(fbf).is(FilmcraftItems.PHOTO_BOX.get())
                || items.get(fbf).is(FilmcraftItems.SHUTTER_BUTTON.get()) || !items.get(fbf).getItem().toString().contains("filmcraft"))) {
            fbf++;
        }
        assertTrue(items.subList(0, 9).stream().allMatch(ItemStack::isEmpty), "the Exposure banner row on top");
        // A multiple of 9 means these items start a row, and at least 18 leaves room for the top
        // banner row and a banner row just above them.
        assertTrue(fbf < items.size() && fbf >= 18 && fbf % 9 == 0, "Frame by Frame's items start a row: " + fbf);
        assertTrue(items.subList(fbf - 9, fbf).stream().allMatch(ItemStack::isEmpty), "the banner row above them");
        // The tab's banner texture was drawn in the last frame.
        assertTrue(minecraft.lastFrameGraphics().blits().stream().anyMatch(blit -> blit.texture().getPath().equals("textures/gui/exposure_tab.png")));
        // Closing the screen leaves the client without a screen for the next scenario.
        minecraft.setScreen(null);
    }

    static void modListSource() {
        // A blank source of one space becomes null for this mod only; another mod's blank source
        // is returned as given.
        assertNull(new NeoforgeMod("filmcraft", " ").getSource());
        assertEquals(" ", new NeoforgeMod("exposure", " ").getSource());
    }

    static void loopback() throws Exception {
        // game() makes the window's GL context current and closes any screen.
        Minecraft minecraft = game();
        // The game's own OpenAL context (another game in this JVM may have made its own current).
        ALC10.alcMakeContextCurrent((long) field(field(field(minecraft.getSoundManager(), "soundEngine"), "library"), "context"));
        assertTrue(OpenAlLoopbackOutput.isActive(), "the game's device is the loopback device the relay renders");
        ItemStack camera = camera(FilmcraftItems.COLOR_AUDIO_VIDEO_FILM.get());
        Attachment.FLASH.set(camera, new ItemStack(Items.NOTE_BLOCK));
        holding(camera);
        // The right click opens the viewfinder; pressing the left button starts recording, and it
        // stays pressed until the release below.
        mouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        minecraft.mouseHandler.onPress(0L, GLFW.GLFW_MOUSE_BUTTON_LEFT, 1, 0);
        tickUntil(FilmCameraRecorder::isRecording);
        // A two-second 440 Hz tone, the record "13" of the stand-in's resources.
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("music_disc.13")), 1.0F, 1.0F));
        // 50 rounds of a tick plus 50 ms give at least 2.5 seconds of real time, longer than the
        // tone.
        for (int i = 0; i < 50; i++) tickAndWait(50);
        minecraft.mouseHandler.onPress(0L, GLFW.GLFW_MOUSE_BUTTON_LEFT, 0, 0);
        Path[] audio = new Path[1];
        // Waits until recording has ended and the take's audio file exists; the one-element array
        // lets the lambda hand the found path out.
        tickUntil(() -> !FilmCameraRecorder.isRecording() && (audio[0] = find(minecraft, "audio/1.ogg")) != null);
        key(GLFW.GLFW_KEY_ESCAPE);
        // The decoded PCM is read as 16-bit little-endian samples.
        ByteBuffer pcm = ByteBuffer.wrap(RecordedOggFlacDecoder.decode(audio[0]).pcm()).order(ByteOrder.LITTLE_ENDIAN);
        int loudest = 0;
        while (pcm.remaining() >= 2) loudest = Math.max(loudest, Math.abs(pcm.getShort()));
        // A peak above 1000, on a 16-bit scale up to 32768, shows the tone reached the recording
        // rather than silence.
        assertTrue(loudest > 1000, "the tone in the take's audio: " + loudest);
    }

    static void closeKey() {
        holding(camera(FilmcraftItems.COLOR_VIDEO_FILM.get()));
        Minecraft minecraft = Minecraft.getInstance();
        mouse(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        assertTrue(CameraClientControls.isViewfinderOpen());
        // E is the inventory key; with the viewfinder open, the press only closes the viewfinder.
        key(GLFW.GLFW_KEY_E);
        assertFalse(CameraClientControls.isViewfinderOpen());
        // consumeClick returning false shows no click was queued on the inventory key mapping.
        assertFalse(minecraft.options.keyInventory.consumeClick(), "the key never reached the game");
    }

    /**
     * Each step starts from the window's own GL context, since this JVM may have another game's
     * context current, and with no screen open.
     */
    private static Minecraft game() {
        Minecraft minecraft = TestGame.minecraft();
        GLFW.glfwMakeContextCurrent(minecraft.getWindow().getWindow());
        minecraft.setScreen(null);
        return minecraft;
    }

    private static ServerPlayer holding(ItemStack stack) {
        ServerPlayer player = TestGame.freshPlayer();
        game();
        player.getInventory().setItem(0, stack);
        // broadcastChanges sends the new slot to the client, and the two ticks let it arrive
        // before the scenario goes on.
        player.inventoryMenu.broadcastChanges();
        TestGame.tick(2);
        return player;
    }

    private static ItemStack camera(net.minecraft.world.item.Item film) {
        ItemStack camera = new ItemStack(FilmcraftItems.FILM_CAMERA.get());
        ItemStack reel = new ItemStack(film);
        // The reel gets its id before it is loaded, so the film in the camera already carries one.
        VideoFilmItem.getOrCreateReelId(reel);
        ((FilmCameraItem) camera.getItem()).setLoadedFilm(camera, reel);
        return camera;
    }

    /** A stand two blocks away with a film camera, under the player's crosshair. */
    private static CameraStandEntity stand(net.minecraft.world.item.Item film, boolean singleShot) {
        ServerPlayer player = holding(ItemStack.EMPTY);
        ItemStack camera = camera(film);
        // Only the fourth setting, set to false, and singleShot change; the other settings keep
        // the camera's values.
        FilmCameraItem.VideoSettings settings = FilmCameraItem.getVideoSettings(camera);
        FilmCameraItem.setVideoSettings(camera, new FilmCameraItem.VideoSettings(settings.composition(), settings.framesPerSecond(),
                settings.focalLength(), false, settings.timerSeconds(), singleShot));
        CameraStandEntity stand = new CameraStandEntity(Exposure.EntityTypes.CAMERA_STAND.get(), TestGame.level());
        stand.moveTo(player.getX() + 2, player.getY(), player.getZ(), 90, 0);
        stand.setCamera(camera);
        TestGame.level().addFreshEntity(stand);
        TestGame.tick(2);
        // The player is turned to the stand's centre, so a right click hits it.
        TestGame.lookAt(stand.getBoundingBox().getCenter());
        TestGame.tick(1);
        // The client's copy of the stand is returned, looked up by the same network id, so
        // client-side checks can compare against it.
        return (CameraStandEntity) Minecraft.getInstance().level.getEntity(stand.getId());
    }

    private static void removeStand(CameraStandEntity stand) {
        // The server entity is discarded, and two ticks let the client remove its copy too.
        TestGame.level().getEntity(stand.getId()).discard();
        TestGame.tick(2);
    }

    private static Vec3 lens(CameraStandEntity stand) {
        // The lens position uses the partial tick of game time, so it matches where the stand is
        // drawn between ticks.
        return TimedCameraFrameRenderer.lensPosition(stand, Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static HumanoidModel<?> posedPlayer() {
        Minecraft minecraft = Minecraft.getInstance();
        LivingEntityRenderer renderer = (LivingEntityRenderer) Launcher.playerRenderers.get(PlayerSkin.Model.WIDE);
        // A fixed 20 degree pitch makes the head and arm angles predictable for the pose checks.
        minecraft.player.setXRot(20.0F);
        // Rendering runs the model's pose setup and leaves the angles on the renderer's model to
        // read back; 0xF000F0 is full-bright packed light.
        renderer.render(minecraft.player, 0.0F, 1.0F, new PoseStack(), minecraft.renderBuffers().bufferSource(), 0xF000F0);
        return (HumanoidModel<?>) renderer.getModel();
    }

    private static void mouse(int button) {
        // A press (action 1) then a release (action 0), with no modifiers.
        Minecraft.getInstance().mouseHandler.onPress(0L, button, 1, 0);
        Minecraft.getInstance().mouseHandler.onPress(0L, button, 0, 0);
    }

    private static void key(int key) {
        Minecraft.getInstance().keyboardHandler.keyPress(0L, key, 0, 1, 0);
        Minecraft.getInstance().keyboardHandler.keyPress(0L, key, 0, 0, 0);
    }

    private static void type(String text) {
        // Each char code goes to charTyped as a separate text input event.
        text.chars().forEach(c -> Minecraft.getInstance().keyboardHandler.charTyped(0L, c, 0));
    }

    private static void tickUntil(BooleanSupplier condition) {
        // At most 300 attempts of a tick plus 15 ms, about 4.5 seconds of sleeping on top of tick
        // time, before the final assertion.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) tickAndWait(15);
        // On failure, the HUD overlay message is put in the report.
        assertTrue(condition.getAsBoolean(), String.valueOf(Minecraft.getInstance().gui.getOverlayMessage()));
    }

    /** Frames take real time (recording, sound). */
    private static void tickAndWait(long millis) {
        TestGame.tick(1);
        // The thread sleeps for the given milliseconds after each tick, converted to nanoseconds.
        LockSupport.parkNanos(millis * 1_000_000L);
    }

    private static Path find(Minecraft minecraft, String file) {
        try (Stream<Path> files = Files.walk(minecraft.gameDirectory.toPath())) {
            // Path.endsWith matches whole name elements, so audio/1.ogg matches a file named 1.ogg
            // in any directory named audio; the first one the walk meets is returned.
            return files.filter(path -> path.endsWith(file)).findFirst().orElse(null);
        } catch (java.io.IOException exception) {
            // A walk error counts as not found, which lets tickUntil try again on the next round.
            return null;
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the object's own runtime class, not its superclasses, so
        // the field must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
