/*
 * Loads the trust list from the store into the shared in-memory state, then answers reads from
 * that state and sends every add, remove and clear through one guarded path. A change is refused
 * at once if trust is not loaded, if the same owner already has a change in flight, or if it would
 * alter nothing. Otherwise it is written to the store first, and only after the write succeeds is
 * it applied to the state and to marker visibility, back on the server-thread executor. A failed
 * write marks trust unavailable, hides every marker and schedules a reload.
 */
package io.github.obteren.locatortrust;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Decides who may see whom, owns the cache that answers that question, and is the one place that
/// writes. It runs on the server thread; every public method must be called there too.
final class TrustService {

  static final int UNLIMITED = -1;

  enum Outcome {
    /// The change was saved and now shows.
    DONE,
    /// Nothing had to change — the player was already trusted, or was not trusted to begin with.
    UNCHANGED,
    /// The player already trusts as many players as allowed.
    LIMIT_REACHED,
    /// Another change by the same player is still being saved.
    BUSY,
    /// The database is not reachable, so a trust list cannot be read or changed right now.
    UNAVAILABLE,
    /// Saving to the database failed, or trust was no longer available once it was saved.
    FAILED
  }

  /// Shows player markers and hides them again.
  interface Visibility {

    void show(UUID target);

    void showAll();

    CompletableFuture<Void> hideFrom(UUID viewer);

    void hideAll();
  }

  private static final Logger LOGGER = LoggerFactory.getLogger("LocatorBar Reimagined");

  private final TrustState state;
  private final TrustStore store;
  private final Visibility visibility;
  /**
   * Every completion that touches state or changing is moved onto this executor, so those fields
   * are only read and written on the server thread.
   */
  private final Executor mainThread;
  private final Executor retryLater;
  private final Consumer<Map<UUID, String>> onLoad;
  /**
   * Owners with a write still in flight; an owner is added before the write starts and removed
   * once it settles either way, which is what makes a second change report BUSY.
   */
  private final Set<UUID> changing = new HashSet<>();
  /**
   * True while a read is in flight, so repeated load calls during that time start no second read.
   */
  private boolean loading;

  TrustService(
      TrustState state,
      TrustStore store,
      Visibility visibility,
      Executor mainThread,
      Executor retryLater,
      Consumer<Map<UUID, String>> onLoad) {
    this.state = state;
    this.store = store;
    this.visibility = visibility;
    this.mainThread = mainThread;
    this.retryLater = retryLater;
    this.onLoad = onLoad;
  }

  /// Whether the player already trusts as many players as the limit allows. A limit of
  /// `UNLIMITED` is never full.
  static boolean isFull(int trusted, int limit) {
    // For example, 3 trusted with a limit of 3 is full and 2 is not; with a limit of -1 the count
    // is never compared.
    return limit != UNLIMITED && trusted >= limit;
  }

  /// Whether trust is loaded and changes can be made.
  boolean isAvailable() {
    return state.current().available();
  }

  /// Everyone who may see this player, if trust is loaded.
  Set<UUID> viewersOf(UUID owner) {
    return state.current().viewersOf(owner);
  }

  /// Reads the trust list from disk, now and again whenever it could not be read before.
  void load() {
    // Skipped when already loaded, so a retry scheduled before an earlier load succeeded does
    // nothing.
    if (loading || isAvailable()) {
      return;
    }
    loading = true;
    store.load().whenCompleteAsync(this::finishLoading, mainThread);
  }

  private void finishLoading(TrustStore.Contents contents, Throwable failure) {
    loading = false;
    if (failure != null) {
      LOGGER.error("Could not load trust.db; player markers stay hidden until it loads", failure);
      // Nothing is put into state on failure, so it stays unavailable and every change is refused
      // as UNAVAILABLE until a retry succeeds.
      retryLater.execute(this::load);
      return;
    }
    // The list goes into state before markers are shown, so anything showAll asks of this service
    // already sees trust as available.
    state.load(contents.viewersByOwner());
    onLoad.accept(contents.names());
    visibility.showAll();
  }

  /// Trusts `viewer` to see `owner`, if there is room and it is not already done.
  CompletableFuture<Outcome> add(UUID owner, UUID viewer, int limit) {
    // Refused before any check; the trusts table's CHECK constraint forbids such a row as well.
    if (owner.equals(viewer)) {
      throw new IllegalArgumentException("Players cannot trust themselves");
    }
    // Membership is tested first, so re-adding a trusted viewer reports UNCHANGED even at the
    // limit: with limit 2 and viewers {A, B}, adding A gives UNCHANGED and adding C gives
    // LIMIT_REACHED; null lets the change go ahead.
    return change(
        owner,
        viewers ->
            viewers.contains(viewer)
                ? Outcome.UNCHANGED
                : isFull(viewers.size(), limit) ? Outcome.LIMIT_REACHED : null,
        () -> store.add(owner, viewer),
        () -> {
          state.add(owner, viewer);
          visibility.show(owner);
          return CompletableFuture.completedFuture(null);
        });
  }

  /// Stops trusting `viewer`, if `owner` was trusting them in the first place.
  CompletableFuture<Outcome> remove(UUID owner, UUID viewer) {
    return change(
        owner,
        viewers -> viewers.contains(viewer) ? null : Outcome.UNCHANGED,
        () -> store.remove(owner, viewer),
        () -> {
          state.remove(owner, viewer);
          // change waits on this future, so DONE is reported only once the viewer has been hidden
          // from.
          return visibility.hideFrom(viewer);
        });
  }

  /// Stops trusting everyone.
  CompletableFuture<Outcome> clear(UUID owner) {
    return change(
        owner,
        viewers -> viewers.isEmpty() ? Outcome.UNCHANGED : null,
        () -> store.clear(owner),
        () -> {
          // Taken before the state is cleared, because afterwards the owner has no entry and no
          // one would be left to hide from; clearing only removes the entry, so this set keeps its
          // members.
          var viewers = viewersOf(owner);
          state.clear(owner);
          return CompletableFuture.allOf(
              viewers.stream().map(visibility::hideFrom).toArray(CompletableFuture[]::new));
        });
  }

  private CompletableFuture<Outcome> change(
      UUID owner,
      Check check,
      Supplier<CompletableFuture<Void>> save,
      Supplier<CompletableFuture<Void>> publish) {
    // Checks run in this order, so an unavailable list reports UNAVAILABLE even when the owner is
    // busy, and the check only ever sees a loaded list.
    Outcome refusal;
    if (!isAvailable()) {
      refusal = Outcome.UNAVAILABLE;
    } else if (changing.contains(owner)) {
      refusal = Outcome.BUSY;
    } else {
      refusal = check.refusal(viewersOf(owner));
    }
    if (refusal != null) {
      return CompletableFuture.completedFuture(refusal);
    }
    // Marked before the write is queued, so a second call for the same owner sees BUSY at once.
    changing.add(owner);
    // Show trust to players only when it is both saved and still there to be saved: a change that
    // outlived an outage, or whose write failed, must not bypass the degrade policy.
    return save.get()
        .thenComposeAsync(
            ignored ->
                isAvailable()
                    ? publish.get().thenApply(saved -> Outcome.DONE)
                    : CompletableFuture.completedFuture(Outcome.FAILED),
            mainThread)
        .handleAsync(
            (outcome, failure) -> {
              // Runs for every outcome, failures included, so an owner is never left marked busy.
              changing.remove(owner);
              if (failure != null) {
                onFailure(failure);
                return Outcome.FAILED;
              }
              return outcome;
            },
            mainThread);
  }

  private void onFailure(Throwable failure) {
    // Failures passed through the async stages arrive wrapped in CompletionException, so the cause
    // is unwrapped before it is tested.
    var cause = failure instanceof CompletionException ? failure.getCause() : failure;
    if (cause instanceof RejectedExecutionException) {
      // A refused submission never reached the database, so the list still matches the disk and
      // nothing is hidden or reloaded.
      LOGGER.error("Too many trust changes at once; refused one", cause);
      return;
    }
    LOGGER.error("Could not change trust; player markers are hidden until it reloads", cause);
    // Marked unavailable first, so changes started from now on are refused and reads see an empty
    // list while load is retried.
    state.markUnavailable();
    visibility.hideAll();
    retryLater.execute(this::load);
  }

  @FunctionalInterface
  private interface Check {
    Outcome refusal(Set<UUID> viewers);
  }
}
