// Stand-in for Minecraft's server: a player entity.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    public Player(Level level, UUID uuid, String name) {
        super(level, uuid, name, createAttributes().build());
    }

    /** A player transmits its waypoint this far unless something hides it. */
    public static AttributeSupplier.Builder createAttributes() {
        return AttributeSupplier.builder().add(Attributes.WAYPOINT_TRANSMIT_RANGE, 6.0E7);
    }
}
