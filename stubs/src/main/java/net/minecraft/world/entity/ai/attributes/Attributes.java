// Stand-in for Minecraft's server: the attributes the plug-in touches.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> WAYPOINT_TRANSMIT_RANGE =
        Holder.direct(new Attribute("waypoint_transmit_range", 0.0, 0.0, 6.0E7));

    private Attributes() {}
}
