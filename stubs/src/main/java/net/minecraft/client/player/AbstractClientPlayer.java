// Stand-in for Minecraft's AbstractClientPlayer: a player as the client sees it (game mode and skin from its tab-list entry).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    public AbstractClientPlayer(ClientLevel clientLevel, GameProfile gameProfile) {
        super(clientLevel, BlockPos.ZERO, 0.0F, gameProfile);
        this.clientLevel = clientLevel;
    }

    protected PlayerInfo getPlayerInfo() {
        var connection = Minecraft.getInstance().getConnection();
        return connection == null ? null : connection.getPlayerInfo(getUUID());
    }

    @Override
    public boolean isSpectator() {
        PlayerInfo info = getPlayerInfo();
        return info != null && info.getGameMode() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        PlayerInfo info = getPlayerInfo();
        return info != null && info.getGameMode() == GameType.CREATIVE;
    }

    /**
     * Skin is picked from the UUID hash alone, Alex if odd and Steve if even, unlike Minecraft,
     * which uses the tab-list entry's skin and several default skins.
     */
    public PlayerSkin getSkin() {
        boolean slim = (getUUID().hashCode() & 1) == 1;
        ResourceLocation texture = ResourceLocation.withDefaultNamespace(slim ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png");
        return new PlayerSkin(texture, null, null, null, slim ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE, true);
    }
}
