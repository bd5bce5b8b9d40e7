/*
 * Drives StandIn through whole server sessions to check which markers each player's locator bar
 * holds. The cases are trust changes, spawned mobs, sneaking, players hidden by another plug-in,
 * an unreadable trust.db, a channel handler that moves the gate, and a server stop. Each test
 * starts from a fresh temporary folder. The fluent calls run console or player lines, then wait
 * for a matching log line or bar state, so the order of the calls is the order of events checked.
 */
package io.github.obteren.locatortrust;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.papermc.paper.network.ChannelInitializeListenerHolder;

import java.nio.file.Path;
import java.sql.DriverManager;

import net.kyori.adventure.key.Key;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocatorBarTest {
    @TempDir
    Path folder;

    @Test
    void trustDecidesWhoseMarkerAViewerHolds() throws Exception {
        try (var s = new StandIn(folder).start()) {
            // Both bars start empty. After Alice adds Bob and confirms, only Bob's bar holds
            // Alice, since trust runs one way from owner to viewer. Removing, re-adding and
            // clearing each need the confirm click before any bar changes.
            s.join("Alice", "Bob").bar("Bob", "(empty)").bar("Alice", "(empty)")
                .run("Alice: /locator add Bob", "click Alice confirm").expect("Bob can now see you")
                .bar("Bob", "Alice").bar("Alice", "(empty)")
                .run("Alice: /locator remove Bob", "click Alice confirm").expect("Bob can no longer see you")
                .bar("Bob", "(empty)")
                .run("Alice: /locator add Bob", "click Alice confirm").expect("Bob can now see you").bar("Bob", "Alice")
                .run("Alice: /locator clear", "click Alice confirm").expect("Nobody can see you any more")
                .bar("Bob", "(empty)");
        }
    }

    @Test
    void aMobIsShownToEveryoneOnceClassified() throws Exception {
        try (var s = new StandIn(folder).start()) {
            // The zombie reaches both bars without any trust entry, so the trust gate applies to
            // player markers only.
            s.join("Alice", "Bob").run("spawn Zombie").bar("Alice", "Zombie").bar("Bob", "Zombie");
        }
    }

    @Test
    void sneakingHidesOnlyWhilePreserveVanillaHidingIsOn() throws Exception {
        try (var s = new StandIn(folder)) {
            // Alice already trusts Bob before the start, so Bob's bar holds Alice from the first
            // join.
            s.trustDb(1, "Alice", "Bob");
            // With the default settings, sneaking does not take Alice off Bob's bar.
            s.start().join("Alice", "Bob").bar("Bob", "Alice").run("sneak Alice").bar("Bob", "Alice");
            // The new value takes effect only at the reload below. Alice is hidden at once because
            // she is still sneaking, comes back when she stands, and goes again when she sneaks.
            s.config("preserve-vanilla-hiding: true\n");
            s.run("/locator reload").expect("Settings reloaded").bar("Bob", "(empty)")
                .run("stand Alice").bar("Bob", "Alice").run("sneak Alice").bar("Bob", "(empty)");
            // Switching the setting off and reloading shows Alice again even though she is still
            // sneaking.
            s.config("preserve-vanilla-hiding: false\n");
            s.run("/locator reload").expect("Settings reloaded").bar("Bob", "Alice");
        }
    }

    @Test
    void aPlayerHiddenByAnotherPluginLooksOfflineAndStaysGated() throws Exception {
        try (var s = new StandIn(folder)) {
            // The names are owner-viewer pairs: Alice trusts Bob, and Bob trusts Carol.
            s.trustDb(1, "Alice", "Bob", "Bob", "Carol");
            // Once Bob is hidden from Alice, Carol's bar still holds Bob. Alice's list shows him
            // with the hollow dot, and her remove dialog shows a blank head marked offline. Carol
            // trusts nobody, so her list is empty.
            s.start().join("Alice", "Bob", "Carol").bar("Carol", "Bob")
                .run("hide Alice Bob").bar("Carol", "Bob").bar("Alice", "(empty)")
                .run("Alice: /locator list").expect("[Alice] ○ Bob")
                .run("Alice: /locator remove Bob").expect("(a blank player head) Bob / Offline")
                .run("Carol: /locator list").expect("[Carol] [Locator] Nobody can see you");
        }
    }

    @Test
    void anUnreadableTrustDbHidesMarkersUntilARetryLoadsIt() throws Exception {
        try (var s = new StandIn(folder)) {
            // Stamping the file with user_version 2 makes the plug-in refuse it at start, as the
            // expected log line shows.
            s.trustDb(2, "Alice", "Bob");
            // Plain joins are used because join would wait for a list that never loads. While
            // nothing is loaded, adds and lists get the unavailable reply and Bob's bar stays
            // empty.
            s.start().expect("Could not load trust.db; player markers stay hidden until it loads")
                .run("join Alice", "join Bob", "Alice: /locator add Bob")
                .expect("[Alice] [Locator] Trust lists cannot be used right now.")
                .run("Bob: /locator list").expect("[Bob] [Locator] Trust lists cannot be used right now.")
                .bar("Bob", "(empty)");
            // Setting user_version back to 1 directly in SQLite makes the same file readable for
            // the next retry.
            try (var db = DriverManager.getConnection("jdbc:sqlite:" + s.data.resolve("trust.db"));
                 var version = db.createStatement()) {
                version.executeUpdate("PRAGMA user_version = 1");
            }
            // Skipping 600 server steps gives the retry room to run. The bar and the list then
            // show the trust that was in the file all along.
            s.server.skip(600);
            s.bar("Bob", "Alice").run("Alice: /locator list").expect("[Alice] ● Bob");
        }
    }

    @Test
    void aDisplacedGateIsKickedAndUnfilteredHandlersAreWarnedOnce() throws Exception {
        try (var s = new StandIn(folder).start()) {
            // A handler added after "encoder" makes the first join log a warning that names "spy".
            // The second join must not repeat it, so the warning appears only once.
            ChannelInitializeListenerHolder.addListener(Key.key("test", "spy"),
                channel -> channel.pipeline().addAfter("encoder", "spy", new ChannelOutboundHandlerAdapter()));
            s.run("join Alice").expect("not filtered: [spy]").run("join Bob").expect("Bob joined").never("not filtered");
            // Replacing the encoder handler itself displaces the gate. The joining player is then
            // kicked with the privacy message rather than joining unfiltered.
            ChannelInitializeListenerHolder.addListener(Key.key("test", "displace"), channel -> {
                channel.pipeline().remove("encoder");
                channel.pipeline().addLast("encoder", new ChannelOutboundHandlerAdapter());
            });
            s.run("join Carol").expect("Kicking Carol: another plugin has displaced")
                .expect("Carol was kicked: Locator privacy could not be guaranteed.").expect("Carol left the game");
        }
    }

    @Test
    void stoppingTakesEveryMarkerBack() throws Exception {
        try (var s = new StandIn(folder)) {
            s.trustDb(1, "Alice", "Bob");
            // Bob's bar is read straight from the server after stop returns, and it must be empty.
            s.start().join("Alice", "Bob").bar("Bob", "Alice").server.stop();
            assertEquals("Bob's locator bar: (empty)", s.server.bar("Bob"));
        }
    }
}
