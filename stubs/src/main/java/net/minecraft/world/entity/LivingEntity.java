// Stand-in for Minecraft's server: an entity with attributes, which may transmit a waypoint.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private final AttributeMap attributes;

    public LivingEntity(Level level, UUID uuid, String name, AttributeSupplier attributes) {
        super(level, uuid, name);
        this.attributes = new AttributeMap(attributes);
    }

    public AttributeMap getAttributes() {
        return attributes;
    }

    public boolean isTransmittingWaypoint() {
        AttributeInstance range = attributes.getInstance(Attributes.WAYPOINT_TRANSMIT_RANGE);
        return range != null && range.getValue() > 0.0;
    }
}
