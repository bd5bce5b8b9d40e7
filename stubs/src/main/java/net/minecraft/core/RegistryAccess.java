// Stand-in for Minecraft's server: the server's registries, which the stand-in's protocol does not need to read.
package net.minecraft.core;

public final class RegistryAccess {
}
