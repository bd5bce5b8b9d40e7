/*
 * Keeps a two-way map between player UUIDs and their last remembered names, in memory. names holds
 * each player's latest name; holders maps each lower-cased name to the player who took it most
 * recently, so a name that changed hands points only to its newest holder. The sorted holders map
 * lets startingWith answer prefix lookups with one range scan.
 */
package io.github.obteren.locatortrust;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Remembers the last name given for each player, in memory only, and which player holds each
 * name.
 */
final class PlayerDirectory {

    private final Map<UUID, String> names = new HashMap<>();
    /**
     * Keyed by lower-cased name, with one holder per name.
     */
    private final NavigableMap<String, UUID> holders = new TreeMap<>();

    void remember(UUID player, String name) {
        String previous = names.put(player, name);
        if (previous != null) {
            // The two-argument remove drops the old name only while it still maps to this player,
            // so a name since taken by someone else keeps its new holder.
            holders.remove(key(previous), player);
        }
        // Replaces any earlier holder of the same name.
        holders.put(key(name), player);
    }

    Optional<UUID> find(String name) {
        return Optional.ofNullable(holders.get(key(name)));
    }

    boolean knows(UUID player) {
        return names.containsKey(player);
    }

    /**
     * The name a player is listed under. Falls back to the UUID when no name is remembered or
     * the remembered name now belongs to someone else.
     */
    String displayName(UUID player) {
        String name = names.get(player);
        // If A was remembered as Alex and B later took Alex, A is displayed as A's UUID string.
        return name != null && player.equals(holders.get(key(name))) ? name : player.toString();
    }

    /**
     * Every remembered name sharing these first characters, case-insensitively. `TreeMap` keeps
     * them contiguous, so this is the whole lookup.
     */
    Stream<UUID> startingWith(String start) {
        // tailMap starts at the first key not below the prefix and takeWhile stops at the first
        // key without it; an empty prefix yields every holder.
        String first = key(start);
        return holders.tailMap(first).entrySet().stream()
            .takeWhile(holder -> holder.getKey().startsWith(first))
            .map(Map.Entry::getValue);
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
