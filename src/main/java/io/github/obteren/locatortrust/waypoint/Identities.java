/*
 * Keeps a concurrent map from waypoint UUID to its kind. A PLAYER mark always overwrites, an OTHER
 * mark only fills an absent entry, and only OTHER entries are ever removed, so a UUID once known
 * as a player stays a player.
 */
package io.github.obteren.locatortrust.waypoint;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** What kind of entity a waypoint UUID belongs to. */
final class Identities {
    /** PLAYER: under trust management. OTHER: any other living entity. An unknown UUID waits for classification. */
    enum Kind {PLAYER, OTHER}

    private final Map<UUID, Kind> kinds = new ConcurrentHashMap<>();

    Kind kindOf(UUID id) {
        return kinds.get(id);
    }

    /** Returns true when the kind changed from OTHER to PLAYER. */
    boolean markPlayer(UUID id) {
        return kinds.put(id, Kind.PLAYER) == Kind.OTHER;
    }

    void markOther(UUID id) {
        kinds.putIfAbsent(id, Kind.OTHER);
    }

    void forgetOther(UUID id) {
        kinds.remove(id, Kind.OTHER);
    }
}
