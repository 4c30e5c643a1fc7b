// Stand-in for Minecraft's GameType: survival/creative/adventure/spectator and their abilities.
package net.minecraft.world.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL(0, "survival"),
    CREATIVE(1, "creative"),
    ADVENTURE(2, "adventure"),
    SPECTATOR(3, "spectator");

    private final int id;
    private final String name;

    GameType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public Component getShortDisplayName() { return Component.translatable("gameMode." + name); }
    public boolean isCreative() { return this == CREATIVE; }
    public boolean isSurvival() { return this == SURVIVAL || this == ADVENTURE; }
    public boolean isBlockPlacingRestricted() { return this == ADVENTURE || this == SPECTATOR; }

    public void updatePlayerAbilities(Abilities abilities) {
        abilities.mayfly = this == CREATIVE || this == SPECTATOR;
        abilities.instabuild = this == CREATIVE;
        abilities.invulnerable = this == CREATIVE || this == SPECTATOR;
        abilities.flying = this == SPECTATOR || (abilities.flying && abilities.mayfly);
        abilities.mayBuild = !isBlockPlacingRestricted();
    }

    public static GameType byId(int id) {
        for (GameType type : values()) if (type.id == id) return type;
        return SURVIVAL;
    }

    public static GameType byName(String name) {
        for (GameType type : values()) if (type.name.equals(name)) return type;
        return SURVIVAL;
    }
}
