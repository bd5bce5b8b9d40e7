// Stand-in for Minecraft's server: a world.
package net.minecraft.world.level;

public abstract class Level {
}
