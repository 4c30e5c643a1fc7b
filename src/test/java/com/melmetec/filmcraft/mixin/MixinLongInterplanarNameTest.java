/*
 * Runs each rename scenario through GameClassLoader on the dedicated-server side, so the static
 * method named by the string runs with the mixins applied. The JUnit methods only dispatch, so
 * each string must match a static method's name. Both the anvil and Exposure's rename menu must
 * accept a URL far past the usual name limit as a projector's name and refuse a longer one.
 */
package com.melmetec.filmcraft.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetec.filmcraft.TestGame;

import io.github.mortuusars.exposure.Exposure;
import io.github.mortuusars.exposure.world.inventory.ItemRenameMenu;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.mixin.GameClassLoader;
import org.junit.jupiter.api.Test;

/** Interplanar projector URLs longer than the 50-character name limit, in the game with mixins applied. */
class MixinLongInterplanarNameTest {
    /**
     * 28 prefix characters plus 300 make a 328-character name.
     */
    private static final String URL = "https://example.com/watch?v=" + "a".repeat(300);
    /**
     * 20 prefix characters plus 2029 make 2049 characters, which setItemName must reject.
     */
    private static final String TOO_LONG = "https://example.com/" + "a".repeat(2029);

    @Test
    void theAnvilTakesALongUrlForAnInterplanarProjector() throws Throwable {
        GameClassLoader.run(Dist.DEDICATED_SERVER, MixinLongInterplanarNameTest.class, "renameInAnvil");
    }

    @Test
    void exposuresRenameMenuTakesALongUrlForAnInterplanarProjector() throws Throwable {
        GameClassLoader.run(Dist.DEDICATED_SERVER, MixinLongInterplanarNameTest.class, "renameInRenameMenu");
    }

    static void renameInAnvil() {
        ServerPlayer player = TestGame.freshPlayer();
        // The menu is built directly rather than opened, so no client screen is involved; slot 0
        // is the left input and slot 2 the result.
        AnvilMenu anvil = new AnvilMenu(1, player.getInventory());
        anvil.getSlot(0).set(new ItemStack(Exposure.Items.INTERPLANAR_PROJECTOR.get()));

        assertTrue(anvil.setItemName(URL));
        // The anvil's result slot already carries the new name before anything is taken from it.
        assertEquals(URL, anvil.getSlot(2).getItem().getHoverName().getString());
        assertFalse(anvil.setItemName(TOO_LONG));
    }

    static void renameInRenameMenu() {
        ServerPlayer player = TestGame.freshPlayer();
        player.getInventory().setItem(0, new ItemStack(Exposure.Items.INTERPLANAR_PROJECTOR.get()));
        // The last argument is the inventory slot the menu renames, here the projector in slot 0.
        ItemRenameMenu menu = new ItemRenameMenu(1, player.getInventory(), 0);

        assertTrue(menu.setItemName(URL));
        assertTrue(menu.clickMenuButton(player, ItemRenameMenu.APPLY_BUTTON_ID));
        assertEquals(URL, player.getInventory().getItem(0).getHoverName().getString());
        assertFalse(menu.setItemName(TOO_LONG));
        // The inventory is emptied afterwards so the renamed projector does not stay with the
        // player.
        player.getInventory().clearContent();
    }
}
