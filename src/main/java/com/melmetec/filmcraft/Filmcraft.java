/*
 * Mod entry point: the constructor registers a client config file, attaches the deferred registers
 * for blocks, block entity types, items, menus, recipe serializers and sounds to the mod event
 * bus, and adds listeners for creative-tab contents and network setup. It then subscribes five
 * handler classes to the game event bus. Only on the client distribution is client setup run, and
 * that code is reached by name through reflection, so its class is loaded only on the client.
 */
package com.melmetec.filmcraft;

import com.melmetec.filmcraft.content.EditedFilmAnvilCombination;
import com.melmetec.filmcraft.content.FilmCompatibilityFixes;
import com.melmetec.filmcraft.content.FilmcraftBlocks;
import com.melmetec.filmcraft.content.FilmcraftItems;
import com.melmetec.filmcraft.content.FilmcraftMenus;
import com.melmetec.filmcraft.content.FilmcraftRecipes;
import com.melmetec.filmcraft.content.FilmcraftSounds;
import com.melmetec.filmcraft.content.ReelDestructionTracker;
import com.melmetec.filmcraft.network.FilmcraftNetwork;
import com.melmetec.filmcraft.network.ReelTransferManager;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

@Mod(Filmcraft.MOD_ID)
public final class Filmcraft {
    public static final String MOD_ID = "filmcraft";

    public Filmcraft(IEventBus modEventBus, ModContainer modContainer) {
        // The config is saved under this fixed file name instead of a name derived from the mod
        // id.
        modContainer.registerConfig(ModConfig.Type.CLIENT, FilmcraftConfig.CLIENT_SPEC, "frame-by-frame-client.toml");
        FilmcraftBlocks.BLOCKS.register(modEventBus);
        FilmcraftBlocks.BLOCK_ENTITY_TYPES.register(modEventBus);
        FilmcraftItems.ITEMS.register(modEventBus);
        FilmcraftMenus.MENUS.register(modEventBus);
        FilmcraftRecipes.RECIPE_SERIALIZERS.register(modEventBus);
        FilmcraftSounds.SOUNDS.register(modEventBus);
        modEventBus.addListener(FilmcraftItems::addToExposureTab);
        modEventBus.addListener(FilmcraftNetwork::register);
        // Registering a Class subscribes its static event handler methods, not an instance.
        NeoForge.EVENT_BUS.register(EditedFilmAnvilCombination.class);
        NeoForge.EVENT_BUS.register(FilmCompatibilityFixes.class);
        NeoForge.EVENT_BUS.register(FilmcraftNetwork.class);
        NeoForge.EVENT_BUS.register(ReelDestructionTracker.class);
        NeoForge.EVENT_BUS.register(ReelTransferManager.class);
        // On a dedicated server this branch is skipped, so the client class is never looked up or
        // loaded.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            initClient(modEventBus, modContainer);
        }
    }

    private static void initClient(IEventBus modEventBus, ModContainer modContainer) {
        try {
            // init must be a public static method taking exactly (IEventBus, ModContainer), since
            // it is invoked with a null receiver.
            Class.forName("com.melmetec.filmcraft.client.FilmcraftClient")
                .getMethod("init", IEventBus.class, ModContainer.class)
                .invoke(null, modEventBus, modContainer);
        } catch (ReflectiveOperationException exception) {
            // A missing class or method, or an exception thrown inside init, is rethrown here and
            // stops mod construction.
            throw new IllegalStateException("Failed to initialize Filmcraft client", exception);
        }
    }
}
