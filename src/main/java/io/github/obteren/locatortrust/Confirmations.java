/*
 * Keeps at most one open confirmation per player, each tagged with a random UUID token and the
 * clock reading at the moment it began. begin stores or replaces the entry and returns its token.
 * consume hands back the action only for the current, unexpired token, removing the entry either
 * way. cancel drops it unconditionally. Expiry is evaluated only inside consume, so an unanswered
 * entry stays until it is consumed, replaced or cancelled.
 */
package io.github.obteren.locatortrust;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Stores pending player confirmations, assigns unpredictable tokens, and expires stale requests.
 *
 * <p>A confirmation can be answered only by the recipient in possession of the same unexpired token.</p>
 */

final class Confirmations<A> {

    /** One open request, with the time it began. */

    private record Pending<A>(UUID token, A action, long startedAt) {
    }

    /**
     * Keyed by player UUID, which is what limits each player to one open request.
     */
    private final Map<UUID, Pending<A>> pending = new HashMap<>();

    private final long lifetimeNanos;

    /**
     * Supplied by the caller, so tests can drive time by hand; only differences between its
     * readings are used.
     */
    private final LongSupplier nanoClock;

    /**
     * @param lifetime how long a confirmation stays answerable
     */

    Confirmations(final Duration lifetime, final LongSupplier nanoClock) {
        this.lifetimeNanos = lifetime.toNanos();
        this.nanoClock = nanoClock;
    }

    /**
     * Records a new confirmation, replacing any request this player already had
     * open. The returned token is what the dialog's button must echo back.
     *
     * @param player the player the confirmation is for
     * @param action what to do if they accept before it expires
     * @return the token that authorizes exactly this confirmation
     */

    UUID begin(final UUID player, final A action) {
        // A random version 4 UUID, so the token cannot be derived from the player or the time.
        final UUID token = UUID.randomUUID();
        this.pending.put(player, new Pending<>(token, action, this.nanoClock.getAsLong()));
        return token;
    }

    /**
     * Takes the confirmation out of the table, whether or not it is still valid,
     * so it can never be offered twice. A player has at most one open request,
     * and a click carrying an older token does not revoke a fresh one.
     *
     * @param token the token the click carried
     * @return the action, if this token is the player's current confirmation and
     *         has not expired; empty otherwise
     */

    Optional<A> consume(final UUID player, final UUID token) {
        final Pending<A> candidate = this.pending.get(player);
        // A wrong token returns empty without removing anything, so a click on an older dialog
        // leaves the current one answerable.
        if (candidate == null || !candidate.token().equals(token)) {
            return Optional.empty();
        }
        this.pending.remove(player);
        // Subtracting readings keeps the check valid across nanoTime wrap-around; the boundary
        // counts as expired, so with 30 s a start at 100 and a click at 30_000_000_100 gives a
        // difference equal to lifetimeNanos and returns empty.
        final boolean expired = this.nanoClock.getAsLong() - candidate.startedAt() >= this.lifetimeNanos;
        return expired ? Optional.empty() : Optional.of(candidate.action());
    }

    /**
     * Forgets any confirmation a player has open, for when they disconnect.
     *
     * @param player the player who quit
     */

    void cancel(final UUID player) {
        this.pending.remove(player);
    }
}
