/*
 * Sets up the mod's client side. init registers the config screen factory and subscribes the
 * client classes to the game event bus. It also adds a listener that develops films taken from a
 * crafting output on the client, and hooks mod-bus listeners for setup, menu screens, block entity
 * renderers and player render layers. Setup initialises recording storage and registers item model
 * properties that the camera and photo box models read.
 */
package com.melmetec.filmcraft.client;

import com.melmetec.filmcraft.content.FilmcraftBlocks;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.FilmcraftMenus;
import com.melmetec.filmcraft.content.item.FilmCameraItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class FilmcraftClient {
    private FilmcraftClient() {}

    public static void init(IEventBus modEventBus, ModContainer modContainer) {
        modContainer.registerExtensionPoint(IConfigScreenFactory.class,
                (container, parent) -> new FilmcraftConfigScreen(parent));
        // Registering a class subscribes its static @SubscribeEvent methods, such as
        // FilmExportCommand's command, chat and logout handlers.
        NeoForge.EVENT_BUS.register(FilmCameraRecorder.class);
        NeoForge.EVENT_BUS.register(CameraClientControls.class);
        NeoForge.EVENT_BUS.register(RecordingStorage.class);
        NeoForge.EVENT_BUS.register(ProjectorAudioManager.class);
        NeoForge.EVENT_BUS.register(ClientReelTransfer.class);
        NeoForge.EVENT_BUS.register(FilmExportCommand.class);
        NeoForge.EVENT_BUS.register(EditedFilmAnvilClient.class);
        NeoForge.EVENT_BUS.register(CameraAttachmentsScreenFixes.class);
        // A developed film taken from a crafting output on this client gets its clips combined.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.ItemCraftedEvent event) -> {
            ItemStack crafted = event.getCrafting();
            if (event.getEntity().level().isClientSide && FilmcraftItems.isDevelopedFilm(crafted)) {
                // The second argument is true only for the colour developed film.
                VideoFilmDevelopment.develop(crafted, crafted.is(FilmcraftItems.DEVELOPED_COLOR_VIDEO_FILM.get()));
            }
        });
        modEventBus.addListener(FilmcraftClient::onClientSetup);
        modEventBus.addListener(FilmcraftClient::registerScreens);
        modEventBus.addListener(FilmcraftClient::registerRenderers);
        modEventBus.addListener(FilmcraftClient::addRenderLayers);
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs this on the main thread after the parallel setup phase, rather than on
        // a setup worker thread.
        event.enqueueWork(() -> {
            RecordingStorage.initializeAtStartup(Minecraft.getInstance());
            // Gives 1 when the camera stack has a light attached and 0 otherwise, for model
            // overrides.
            ItemProperties.register(
                    FilmcraftItems.FILM_CAMERA.get(),
                    ResourceLocation.fromNamespaceAndPath("filmcraft", "has_light"),
                    (stack, level, entity, seed) -> FilmCameraItem.hasLight(stack) ? 1.0F : 0.0F);
            // With no holding entity the property stays 0, since the selfie stick check needs an
            // entity.
            ItemProperties.register(
                    FilmcraftItems.FILM_CAMERA.get(),
                    ResourceLocation.fromNamespaceAndPath("filmcraft", "selfie_mode"),
                    (stack, level, entity, seed) -> entity != null && CameraClientControls.shouldRenderSelfieStick(stack, entity) ? 1.0F : 0.0F);
            // Likewise 0 without an entity; otherwise it follows whether the handheld viewfinder
            // pose should render.
            ItemProperties.register(
                    FilmcraftItems.FILM_CAMERA.get(),
                    ResourceLocation.fromNamespaceAndPath("filmcraft", "viewfinder_pose"),
                    (stack, level, entity, seed) -> entity != null
                            && CameraClientControls.shouldRenderHandheldViewfinderCamera(stack, entity) ? 1.0F : 0.0F);
            // Gives 0 when the bundle contents are missing or empty and 1 when anything is inside.
            ItemProperties.register(
                    FilmcraftItems.PHOTO_BOX.get(),
                    ResourceLocation.fromNamespaceAndPath("filmcraft", "not_empty"),
                    (stack, level, entity, seed) -> stack
                            .getOrDefault(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY)
                            .isEmpty() ? 0.0F : 1.0F);
        });
    }

    /**
     * Pairs the camera attachments and splicer menu types with the screens that open for them.
     */
    private static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(FilmcraftMenus.VIDEO_CAMERA_ATTACHMENTS.get(),
                (menu, playerInventory, title) ->
                        new VideoCameraAttachmentsScreen(menu, playerInventory, title));
        event.register(FilmcraftMenus.VIDEO_SPLICER.get(),
                (menu, playerInventory, title) ->
                        new VideoSplicerScreen(menu, playerInventory, title));
    }

    /**
     * Draws projector block entities with ProjectorBlockEntityRenderer.
     */
    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(FilmcraftBlocks.PROJECTOR_BLOCK_ENTITY.get(),
                ProjectorBlockEntityRenderer::new);
    }

    /**
     * Adds the viewfinder camera layer to every player model renderer, skipping a model that has
     * no renderer.
     */
    private static void addRenderLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) renderer.addLayer(new ViewfinderCameraLayer(renderer));
        }
    }
}
