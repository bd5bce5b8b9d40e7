// Stand-in for Minecraft's server: something in a world.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class Entity {
    private final Level level;
    private final UUID uuid;
    private final String name;

    public Entity(Level level, UUID uuid, String name) {
        this.level = level;
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    /**
     * Every entity gives its name; Minecraft gives non-players' UUIDs.
     */
    public String getScoreboardName() {
        return name;
    }
}
