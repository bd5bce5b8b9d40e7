/*
 * Tests TrustService, PlayerDirectory and Confirmations directly, without a server. TrustService
 * gets a TrustStore on a temporary SQLite file and a Visibility that records its calls into shown.
 * Work it queues for the main thread goes into mainThread, and retries go into a list. settle
 * drains that queue on the test thread until a future completes. Confirmations reads its time from
 * an AtomicLong, so expiry can be set exactly.
 */
package io.github.obteren.locatortrust;

import static io.github.obteren.locatortrust.TrustService.Outcome.BUSY;
import static io.github.obteren.locatortrust.TrustService.Outcome.DONE;
import static io.github.obteren.locatortrust.TrustService.Outcome.FAILED;
import static io.github.obteren.locatortrust.TrustService.Outcome.LIMIT_REACHED;
import static io.github.obteren.locatortrust.TrustService.Outcome.UNAVAILABLE;
import static io.github.obteren.locatortrust.TrustService.Outcome.UNCHANGED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrustRulesTest {
    private static final UUID A = new UUID(0, 1);
    private static final UUID B = new UUID(0, 2);
    private static final UUID C = new UUID(0, 3);

    /**
     * Work that TrustService queues waits here until settle runs it.
     */
    private final Queue<Runnable> mainThread = new ConcurrentLinkedQueue<>();
    /**
     * Records Visibility calls in order, as "show <uuid>", "showAll", "hideFrom <uuid>" or
     * "hideAll".
     */
    private final List<String> shown = new ArrayList<>();
    private final TrustService.Visibility visibility = new TrustService.Visibility() {
        public void show(UUID target) {
            shown.add("show " + target);
        }

        public void showAll() {
            shown.add("showAll");
        }

        public CompletableFuture<Void> hideFrom(UUID viewer) {
            shown.add("hideFrom " + viewer);
            // The returned future is already complete, so nothing waits on hiding.
            return CompletableFuture.completedFuture(null);
        }

        public void hideAll() {
            shown.add("hideAll");
        }
    };

    /** Runs the main thread's queued work until the result is there. */
    private <T> T settle(Supplier<Boolean> done, Supplier<T> result) {
        // Busy-polls without sleeping and runs queued work on the test thread in queue order. It
        // loops for as long as the condition stays false.
        while (!done.get()) {
            Runnable next = mainThread.poll();
            if (next != null) {
                next.run();
            }
        }
        return result.get();
    }

    private TrustService.Outcome settle(CompletableFuture<TrustService.Outcome> change) {
        return settle(change::isDone, change::join);
    }

    @Test
    void changesAreRefusedInOrderUnavailableBusyThenTheirOwnCheck(@TempDir Path dir) {
        var state = new TrustState();
        var retries = new ArrayList<Runnable>();
        var service = new TrustService(state, new TrustStore(dir.resolve("trust.db")), visibility, mainThread::add, retries::add, names -> {});
        // Before load, add answers UNAVAILABLE at once.
        assertEquals(UNAVAILABLE, service.add(A, B, 1).join());
        service.load();
        settle(service::isAvailable, () -> null);
        var first = service.add(A, B, 1);
        // A second change while the first is pending answers BUSY. join returns without draining
        // the queue, so that answer is already complete.
        assertEquals(BUSY, service.remove(A, C).join());
        assertEquals(DONE, settle(first));
        // The recorded calls are showAll and then a show of A, the owner Bob may now see.
        assertEquals(List.of("showAll", "show " + A), shown);
        // The same trust again is UNCHANGED, a second viewer over a limit of 1 is LIMIT_REACHED,
        // and UNLIMITED lifts the limit. Removing a trust that does not exist is UNCHANGED, and so
        // is clearing an empty list.
        assertEquals(UNCHANGED, settle(service.add(A, B, 1)));
        assertEquals(LIMIT_REACHED, settle(service.add(A, C, 1)));
        assertEquals(DONE, settle(service.add(A, C, TrustService.UNLIMITED)));
        assertEquals(UNCHANGED, settle(service.remove(B, A)));
        assertEquals(DONE, settle(service.clear(A)));
        assertEquals(UNCHANGED, settle(service.clear(A)));
        // Trusting oneself throws at once instead of giving an outcome.
        assertThrows(IllegalArgumentException.class, () -> service.add(A, A, 1));
        // None of these refusals schedules a retry.
        assertTrue(retries.isEmpty());
    }

    @Test
    void aFailedWriteHidesEveryMarkerAndRetriesTheLoad(@TempDir Path dir) throws Exception {
        var state = new TrustState();
        var retries = new ArrayList<Runnable>();
        var service = new TrustService(state, new TrustStore(dir.resolve("trust.db")), visibility, mainThread::add, retries::add, names -> {});
        service.load();
        settle(service::isAvailable, () -> null);
        try (var db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("trust.db"));
             var drop = db.createStatement()) {
            // Dropping the trusts table outside the service makes its next write fail.
            drop.executeUpdate("DROP TABLE trusts");
        }
        // The failed write answers FAILED, marks the service unavailable, ends with hideAll and
        // schedules exactly one retry.
        assertEquals(FAILED, settle(service.add(A, B, 1)));
        assertFalse(service.isAvailable());
        assertEquals("hideAll", shown.getLast());
        assertEquals(1, retries.size());
    }

    @Test
    void aNameGoesToItsNewestHolder() {
        var directory = new PlayerDirectory();
        // Names match ignoring case, and the newest holder wins. Once B takes "alex", A has no
        // name and displays its UUID text.
        directory.remember(A, "Alex");
        directory.remember(B, "alex");
        assertEquals(Optional.of(B), directory.find("ALEX"));
        assertEquals(A.toString(), directory.displayName(A));
        // After A becomes Andy, B (alex) and A (Andy) both start with "a", in that order.
        directory.remember(A, "Andy");
        directory.remember(C, "Bert");
        assertEquals(List.of(B, A), directory.startingWith("a").toList());
        // When B becomes Bo, "alex" belongs to no one, so find returns empty.
        directory.remember(B, "Bo");
        assertEquals(Optional.empty(), directory.find("alex"));
        assertEquals("Andy", directory.displayName(A));
        assertTrue(directory.knows(C));
    }

    @Test
    void confirmationsExpireAndTheNewestReplacesTheOlder() {
        // The clock starts at 100 ns, with a 30-second timeout.
        var clock = new AtomicLong(100);
        var confirmations = new Confirmations<String>(Duration.ofSeconds(30), clock::get);
        // A second begin for the same player replaces the first. The older id is rejected, as is
        // the newer id under another player, and a consumed id works only once.
        UUID older = confirmations.begin(A, "older");
        UUID newer = confirmations.begin(A, "newer");
        assertEquals(Optional.empty(), confirmations.consume(A, older));
        assertEquals(Optional.empty(), confirmations.consume(B, newer));
        assertEquals(Optional.of("newer"), confirmations.consume(A, newer));
        assertEquals(Optional.empty(), confirmations.consume(A, newer));
        UUID late = confirmations.begin(A, "late");
        // Advancing exactly 30 seconds expires the request, so reaching the timeout counts as
        // expired.
        clock.addAndGet(Duration.ofSeconds(30).toNanos());
        assertEquals(Optional.empty(), confirmations.consume(A, late));
        UUID left = confirmations.begin(A, "left");
        // cancel drops the pending request, so even a clock at Long.MAX_VALUE finds nothing.
        confirmations.cancel(A);
        clock.set(Long.MAX_VALUE);
        assertEquals(Optional.empty(), confirmations.consume(A, left));
        // The request begins at Long.MAX_VALUE and is read one nanosecond later, when the clock
        // has wrapped to Long.MIN_VALUE. It is still valid, which holds if age is taken as now
        // minus start: Long.MIN_VALUE minus Long.MAX_VALUE wraps to 1.
        UUID wrapped = confirmations.begin(A, "wrapped");
        clock.addAndGet(1);
        assertEquals(Optional.of("wrapped"), confirmations.consume(A, wrapped));
    }
}
