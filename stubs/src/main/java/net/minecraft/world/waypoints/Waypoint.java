// Stand-in for Minecraft's server: waypoint icons and the hiding effect's range modifier.
package net.minecraft.world.waypoints;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public interface Waypoint {
    AttributeModifier WAYPOINT_TRANSMIT_RANGE_HIDE_MODIFIER = new AttributeModifier(
        Identifier.withDefaultNamespace("waypoint_transmit_range_hide"), -1.0,
        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    final class Icon {
        public static final Icon NULL = new Icon();
    }
}
