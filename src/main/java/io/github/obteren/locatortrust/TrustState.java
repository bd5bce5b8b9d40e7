/*
 * Holds the trust list as one volatile snapshot that is either a loaded copy or a shared, empty,
 * unavailable one. load swaps in a fresh copy, and markUnavailable swaps back to the empty one.
 * add, remove and clear edit the loaded copy's map one owner at a time, and they throw when no
 * loaded copy is in place.
 */
package io.github.obteren.locatortrust;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/// The trust list, kept in memory so it can be read without asking the database.
public final class TrustState {

  /// One loaded copy of the list, paired with whether it may be relied upon at all.
  public record Loaded(boolean available, Map<UUID, Set<UUID>> viewersByOwner) {

    /// Whether `viewer` may see `owner`. An unavailable list is empty, so it permits nobody.
    public boolean permits(UUID owner, UUID viewer) {
      return viewersOf(owner).contains(viewer);
    }

    public Set<UUID> viewersOf(UUID owner) {
      return viewersByOwner.getOrDefault(owner, Set.of());
    }
  }

  private static final Loaded UNAVAILABLE = new Loaded(false, Map.of());

  // Volatile so other threads see a newly loaded or unavailable list; each owner's viewers are
  // replaced by an immutable set, never edited in place.
  private volatile Loaded current = UNAVAILABLE;

  public Loaded current() {
    return current;
  }

  /// Takes the list as it stands on disk, as the only source of truth from here on.
  public void load(Map<UUID, Set<UUID>> viewersByOwner) {
    // Copied into a concurrent map holding immutable viewer sets, so later edits by replace never
    // touch the caller's map and do not race readers on other threads.
    Map<UUID, Set<UUID>> copy = new ConcurrentHashMap<>();
    viewersByOwner.forEach((owner, viewers) -> copy.put(owner, Set.copyOf(viewers)));
    current = new Loaded(true, copy);
  }

  /// Stops vouching for the list, because the database can no longer be reached.
  public void markUnavailable() {
    current = UNAVAILABLE;
  }

  public void add(UUID owner, UUID viewer) {
    Set<UUID> viewers = new HashSet<>(current.viewersOf(owner));
    viewers.add(viewer);
    replace(owner, viewers);
  }

  public void remove(UUID owner, UUID viewer) {
    Set<UUID> viewers = new HashSet<>(current.viewersOf(owner));
    viewers.remove(viewer);
    replace(owner, viewers);
  }

  public void clear(UUID owner) {
    replace(owner, Set.of());
  }

  private void replace(UUID owner, Set<UUID> viewers) {
    // The unavailable snapshot wraps an immutable empty map, so a write into it is refused here
    // rather than attempted.
    if (!current.available()) {
      throw new IllegalStateException("Trust is unavailable");
    }
    if (viewers.isEmpty()) {
      // An owner with no viewers has no entry at all, and viewersOf reports that as the empty set.
      current.viewersByOwner().remove(owner);
    } else {
      current.viewersByOwner().put(owner, Set.copyOf(viewers));
    }
  }
}
