// Stand-in for the Paper host: a connected player.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/**
 * Declares only four of Paper's many Player methods.
 */
public interface Player extends Entity, OfflinePlayer, CommandSender {
    boolean canSee(Player other);

    PlayerProfile getPlayerProfile();

    boolean isConnected();

    void kick(Component reason);
}
