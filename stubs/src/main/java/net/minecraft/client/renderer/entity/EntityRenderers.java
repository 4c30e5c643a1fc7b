// Stand-in for Minecraft's EntityRenderers: the player renderers for each skin model.
package net.minecraft.client.renderer.entity;

import java.util.Map;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;

public class EntityRenderers {
    public static Map<PlayerSkin.Model, EntityRenderer<? extends Player>> createPlayerRenderers(EntityRendererProvider.Context context) {
        return Map.of(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false),
                PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
    }
}
