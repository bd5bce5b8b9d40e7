// Stand-in for Minecraft's server: the one world, its entities and its waypoint manager.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.waypoints.ServerWaypointManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final ServerWaypointManager waypoints = new ServerWaypointManager(this);

    public Entity getEntity(UUID id) {
        return entities.get(id);
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities.values());
    }

    public List<ServerPlayer> players() {
        return entities.values().stream()
            .filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).toList();
    }

    public ServerWaypointManager getWaypointManager() {
        return waypoints;
    }

    /**
     * A duplicate UUID replaces the stored entity here; Minecraft's addFreshEntity rejects a
     * duplicate and returns false.
     */
    public void addFreshEntity(Entity entity) {
        entities.put(entity.getUUID(), entity);
        waypoints.added(entity);
    }

    public void removeEntity(Entity entity) {
        waypoints.removed(entity);
        entities.remove(entity.getUUID());
    }
}
