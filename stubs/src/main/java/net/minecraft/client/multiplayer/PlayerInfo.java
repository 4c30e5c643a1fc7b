// Stand-in for Minecraft's PlayerInfo: the client's tab-list entry of an online player.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;

    public PlayerInfo(GameProfile profile, boolean enforcesSecureChat) {
        this.profile = profile;
    }

    public GameProfile getProfile() { return profile; }
    public GameType getGameMode() { return gameMode; }
    public void setGameMode(GameType gameMode) { this.gameMode = gameMode; }
}
