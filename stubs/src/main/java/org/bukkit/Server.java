// Stand-in for the Paper host: the server as the plug-in sees it.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    boolean isPrimaryThread();

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayerIfCached(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    PlayerProfile createProfile(UUID id);
}
