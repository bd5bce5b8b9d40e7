// Stand-in for the Paper host: an entity entered a world.
package com.destroystokyo.paper.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityEvent;

public class EntityAddToWorldEvent extends EntityEvent {
    public EntityAddToWorldEvent(Entity entity) {
        super(entity);
    }
}
