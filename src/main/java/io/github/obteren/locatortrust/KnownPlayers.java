/*
 * Maps player names to UUIDs with an in-memory PlayerDirectory and writes every name it learns to
 * the TrustStore. load seeds the directory from the stored names and then from the players who are
 * connected. onJoin remembers each player as they join. find asks the directory first and falls
 * back to the server's offline-player cache, adding a match to both the directory and the store.
 * visiblyOnline reports a target as online only to a viewer allowed to see them.
 */
package io.github.obteren.locatortrust;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves online and previously seen players for commands and confirmation dialogs.
 *
 * <p>The in-memory directory answers lookups, while names are also saved to the trust store for later restarts.</p>
 */
final class KnownPlayers implements Listener {

    private static final Logger LOGGER = LoggerFactory.getLogger("LocatorBar Reimagined");

    private final PlayerDirectory directory;

    private final TrustStore store;

    KnownPlayers(final PlayerDirectory directory, final TrustStore store) {
        this.directory = directory;
        this.store = store;
    }

    /**
     * Seeds the directory from previously persisted names and then refreshes it from players already connected.
     */

    void load(final Map<UUID, String> storedNames) {
        // Stored names go in first and connected players after, so the directory is told each
        // connected player's current name last.
        storedNames.forEach(this.directory::remember);
        Bukkit.getOnlinePlayers().forEach(this::remember);
    }

    /** Finds a player's UUID by name, falling back to the server's player cache. */

    Optional<UUID> find(final String name) {
        return this.directory.find(name).or(() -> this.findInServerCache(name));
    }

    /** Accepts a cached player only if they have played here before and the directory does not know them yet. */

    private Optional<UUID> findInServerCache(final String name) {
        final OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        // A UUID the directory already knows is refused here, so this fallback only adds new
        // players and never answers for a known one; a cached player who never joined this server
        // is refused as well.
        if (cached == null || this.directory.knows(cached.getUniqueId()) || !cached.hasPlayedBefore()) {
            return Optional.empty();
        }
        // The cache may hold no name for the player, in which case the name that was typed is
        // remembered instead.
        this.remember(cached.getUniqueId(), cached.getName() == null ? name : cached.getName());
        return Optional.of(cached.getUniqueId());
    }

    /** Sampled when a confirmation dialog is composed; the dialog never updates afterwards. */

    static Optional<Player> visiblyOnline(final Player to, final UUID player) {
        // Players hidden from the viewer must not reveal their online state through these dialogs.
        return Optional.ofNullable(Bukkit.getPlayer(player))
                .filter(to::canSee);
    }

    @EventHandler
    void onJoin(final PlayerJoinEvent event) {
        this.remember(event.getPlayer());
    }

    private void remember(final Player player) {
        this.remember(player.getUniqueId(), player.getName());
    }

    private void remember(final UUID id, final String name) {
        this.directory.remember(id, name);
        // The save completes asynchronously and a failure is only logged; the directory entry
        // above is kept, so lookups still work until the next restart even when the write fails.
        this.store.saveName(id, name)
                .exceptionally(e -> {
                    LOGGER.warn("Could not save a player's name in trust.db: {}", e.toString());
                    return null;
                });
    }
}
