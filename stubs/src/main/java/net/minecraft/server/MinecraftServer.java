// Stand-in for Minecraft's server: its worlds and registries.
package net.minecraft.server;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;

public class MinecraftServer {
    private static MinecraftServer server;
    private final ServerLevel level = new ServerLevel();
    private final RegistryAccess registries = new RegistryAccess();

    public MinecraftServer() {
        server = this;
    }

    public static MinecraftServer getServer() {
        return server;
    }

    /**
     * One world here; a real server lists every loaded world.
     */
    public List<ServerLevel> getAllLevels() {
        return List.of(level);
    }

    public ServerLevel overworld() {
        return level;
    }

    public RegistryAccess registryAccess() {
        return registries;
    }
}
