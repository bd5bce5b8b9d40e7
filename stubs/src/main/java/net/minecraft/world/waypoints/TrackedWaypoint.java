// Stand-in for Minecraft's server: a marker as the client receives it.
package net.minecraft.world.waypoints;

import com.mojang.datafixers.util.Either;

import java.util.UUID;

public record TrackedWaypoint(Either<UUID, String> id, Waypoint.Icon icon) {
}
