// Stand-in for Minecraft's server: tracks every transmitting living entity for every other player in the world.
package net.minecraft.server.waypoints;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundTrackedWaypointPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.waypoints.Waypoint;

public class ServerWaypointManager {
    private final ServerLevel level;
    /** Entities whose waypoint the players were last sent as transmitting. */
    private final Set<UUID> transmitting = new HashSet<>();

    public ServerWaypointManager(ServerLevel level) {
        this.level = level;
    }

    /** A new player is sent every transmitter; a new transmitter is sent to every other player. */
    public void added(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            for (Entity other : level.getEntities()) {
                if (other != player && transmitting.contains(other.getUUID())) {
                    player.connection.send(track(other));
                }
            }
        }
        tick(entity);
    }

    public void removed(Entity entity) {
        if (transmitting.remove(entity.getUUID())) {
            sendToOthers(entity, ClientboundTrackedWaypointPacket.removeWaypoint(entity.getUUID()));
        }
    }

    /** Notices entities that started or stopped transmitting. */
    public void tick() {
        level.getEntities().forEach(this::tick);
    }

    private void tick(Entity entity) {
        boolean now = entity instanceof LivingEntity living && living.isTransmittingWaypoint();
        if (now && transmitting.add(entity.getUUID())) {
            sendToOthers(entity, track(entity));
        } else if (!now) {
            removed(entity);
        }
    }

    public void remakeConnections(LivingEntity subject) {
        sendToOthers(subject, ClientboundTrackedWaypointPacket.removeWaypoint(subject.getUUID()));
        if (transmitting.contains(subject.getUUID())) {
            sendToOthers(subject, track(subject));
        }
    }

    private void sendToOthers(Entity subject, ClientboundTrackedWaypointPacket packet) {
        for (ServerPlayer player : level.players()) {
            if (player != subject) {
                player.connection.send(packet);
            }
        }
    }

    /**
     * Every waypoint is sent at position zero with the NULL icon, and to every player whatever the
     * range; Minecraft's manager sends the transmitter's own position and icon and only links
     * players within range.
     */
    private static ClientboundTrackedWaypointPacket track(Entity subject) {
        return ClientboundTrackedWaypointPacket.addWaypointPosition(subject.getUUID(), Waypoint.Icon.NULL, BlockPos.ZERO);
    }
}
