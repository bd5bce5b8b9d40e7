// Stand-in for the Paper host: an entity was hidden from a player.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class PlayerHideEntityEvent extends PlayerEvent {
    private final Entity entity;

    public PlayerHideEntityEvent(Player viewer, Entity entity) {
        super(viewer);
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
