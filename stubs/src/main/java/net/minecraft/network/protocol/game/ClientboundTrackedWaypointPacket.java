// Stand-in for Minecraft's server: adds, updates or removes one marker on a client's locator bar.
package net.minecraft.network.protocol.game;

import com.mojang.datafixers.util.Either;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.waypoints.TrackedWaypoint;
import net.minecraft.world.waypoints.Waypoint;

public record ClientboundTrackedWaypointPacket(Operation operation, TrackedWaypoint waypoint)
    implements Packet<ClientGamePacketListener> {

    public enum Operation { TRACK, UNTRACK, UPDATE }

    /**
     * The position is dropped here, while Minecraft's packet carries it to the client.
     */
    public static ClientboundTrackedWaypointPacket addWaypointPosition(UUID id, Waypoint.Icon icon, BlockPos position) {
        return new ClientboundTrackedWaypointPacket(Operation.TRACK, new TrackedWaypoint(Either.left(id), icon));
    }

    /**
     * The angle is dropped as well.
     */
    public static ClientboundTrackedWaypointPacket updateWaypointAzimuth(UUID id, Waypoint.Icon icon, float angle) {
        return new ClientboundTrackedWaypointPacket(Operation.UPDATE, new TrackedWaypoint(Either.left(id), icon));
    }

    public static ClientboundTrackedWaypointPacket removeWaypoint(UUID id) {
        return new ClientboundTrackedWaypointPacket(Operation.UNTRACK, new TrackedWaypoint(Either.left(id), Waypoint.Icon.NULL));
    }
}
