// Stand-in for the Paper host: the one item type the plug-in shows.
package org.bukkit;

public enum Material {
    PLAYER_HEAD
}
