/*
 * Exercises the /locator subcommands through StandIn as a player would. add, remove and clear open
 * a dialog and act only on its confirm click. list pages the trusted viewers, and tab completion
 * offers names and the subcommands a player may use. Also checks the refusal replies and their
 * order, that a newer dialog makes an older one expire, and that names and trusts persist in
 * trust.db and are found in the server's user cache.
 */
package io.github.obteren.locatortrust;

import io.papermc.paper.dialog.Dialog;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrustCommandsTest {
    @TempDir
    Path folder;

    @Test
    void addAsksFirstThenTrustsAndTellsTheViewer() throws Exception {
        try (var s = new StandIn(folder).start()) {
            // The lowercase "bob" resolves to Bob, shown online with his head. Cancel changes
            // nothing; confirm tells both the owner and the viewer.
            s.join("Alice", "Bob").run("Alice: /locator add bob")
                .expect("[Alice] dialog: Locator bar").expect("Let this player see you?")
                .expect("(Bob's head) Bob / Online").expect("Bob will see where you are").expect("[Confirm] [Cancel]")
                .run("click Alice cancel").expect("[Alice] [Locator] Cancelled.")
                .run("Alice: /locator list").expect("[Alice] [Locator] Nobody can see you")
                .run("Alice: /locator add Bob", "click Alice confirm")
                .expect("[Alice] [Locator] Bob can now see you").expect("[Bob] [Locator] Alice now lets you see them")
                .run("Alice: /locator list").expect("[Alice] ● Bob");
        }
    }

    @Test
    void addRefusesUnknownSelfTrustedAndFullInThatOrder() throws Exception {
        try (var s = new StandIn(folder)) {
            // With a limit of 1 and Bob already trusted, the list stays full for every later add.
            // The self and already-listed replies therefore show that those checks run before the
            // limit check, and none of these adds opens a dialog.
            s.config("trust-limit: 1\n");
            s.start().join("Alice", "Bob", "Carol").run("Alice: /locator add Bob", "click Alice confirm")
                .expect("Bob can now see you")
                .run("Alice: /locator add Nobody").expect("[Alice] [Locator] No player called Nobody has been seen here.")
                .run("Alice: /locator add ALICE").expect("[Alice] [Locator] You can always see yourself.")
                .run("Alice: /locator add Bob").expect("[Alice] [Locator] Bob can already see you.")
                .run("Alice: /locator add Carol").expect("[Alice] [Locator] You already trust 1 players, the most allowed.")
                .never("dialog:");
        }
    }

    @Test
    void removeAsksFirstAndRefusesSomeoneNotListed() throws Exception {
        try (var s = new StandIn(folder)) {
            s.trustDb(1, "Alice", "Bob");
            // Bob never joins, so the dialog shows him offline with a blank head. After the
            // confirm he is gone from the list, so a second remove is refused.
            s.start().join("Alice").run("Alice: /locator remove bob")
                .expect("Stop this player seeing you?").expect("(a blank player head) Bob / Offline")
                .run("click Alice confirm").expect("[Alice] [Locator] Bob can no longer see you")
                .run("Alice: /locator remove Bob").expect("[Alice] [Locator] Bob is not on your list.");
        }
    }

    @Test
    void listPagesViewersSortedByName() throws Exception {
        try (var s = new StandIn(folder)) {
            // Alice trusts eleven viewers. Sorting ignores case, so Amy, bob and P1 to P8 fill
            // page 1 in that order and zed falls to page 2. Amy is online, so she gets the filled
            // dot.
            s.trustDb(1, "Alice", "zed", "Alice", "Amy", "Alice", "bob", "Alice", "P1", "Alice", "P2", "Alice", "P3",
                "Alice", "P4", "Alice", "P5", "Alice", "P6", "Alice", "P7", "Alice", "P8");
            s.start().join("Alice", "Amy").run("Alice: /locator list")
                .expect("Players who can see you (11 of no limit):").expect("● Amy").expect("○ bob").expect("○ P1")
                .expect("○ P8").expect("Page 1 of 2").never("zed")
                .run("Alice: /locator list 5").expect("○ zed").expect("Page 2 of 2")
                .run("Alice: /locator list 0").expect("[Alice] Integer must not be less than 1, found 0")
                .run("Alice: /locator list two").expect("[Alice] Invalid integer 'two'")
                .run("Amy: /locator list").expect("[Amy] [Locator] Nobody can see you on the locator bar.");
        }
    }

    @Test
    void clearAsksWithTheCountAndRefusesAnEmptyList() throws Exception {
        try (var s = new StandIn(folder)) {
            // The dialog states the count, 2, and the reply repeats it as the number removed.
            s.trustDb(1, "Alice", "Bob", "Alice", "Carol");
            s.start().join("Alice").run("Alice: /locator clear")
                .expect("Let nobody see you?").expect("The 2 players you trust")
                .run("click Alice confirm").expect("[Alice] [Locator] Nobody can see you any more (2 removed).")
                .run("Alice: /locator clear").expect("[Alice] [Locator] Your list is already empty.");
        }
    }

    @Test
    void completesNamesAndOnlyTheSubcommandsAllowed() throws Exception {
        try (var s = new StandIn(folder)) {
            s.trustDb(1, "Alice", "Bob");
            // For add, Bob, who is already trusted and offline, is not offered, and "a" finds no
            // one other than Alice herself. For remove, Bob comes from the trust list. reload is
            // not offered to a player.
            s.start().join("Alice", "Bea", "Carl")
                .run("tab Alice /locator add B").expect("Bea").never("Bob")
                .run("tab Alice /locator add a").expect("(no completions)")
                .run("tab Alice /locator remove ").expect("Bob")
                .run("tab Alice /locator re").expect("remove").never("reload");
        }
    }

    @Test
    void aNewerDialogReplacesTheOlderAndQuittingDropsIt() throws Exception {
        try (var s = new StandIn(folder).start()) {
            // Opening a second add dialog replaces the first. Clicking yes on the older one only
            // reports that it has expired, and the confirm then trusts Carol and not Bob.
            s.join("Alice", "Bob", "Carol").run("Alice: /locator add Bob");
            Dialog older = s.server.player("Alice").closeOpenDialog();
            s.run("Alice: /locator add Carol");
            s.server.call(() -> older.type().yes().action().click(s.server.player("Alice")));
            s.expect("[Alice] [Locator] That request has expired.")
                .run("click Alice confirm").expect("Carol can now see you").never("Bob can now");
            // Quitting drops the pending remove, so its dialog has expired even after Alice
            // rejoins.
            s.run("Alice: /locator remove Carol");
            Dialog dropped = s.server.player("Alice").closeOpenDialog();
            s.run("quit Alice", "join Alice");
            s.server.call(() -> dropped.type().yes().action().click(s.server.player("Alice")));
            s.expect("[Alice] [Locator] That request has expired.");
        }
    }

    @Test
    void namesAreRememberedInTrustDbAndFoundInTheServerCache() throws Exception {
        try (var s = new StandIn(folder).start()) {
            // Once the server stops, usercache.json is replaced with one holding only Carol. Bob
            // is then found through the name kept in trust.db and Carol through the cache, both
            // shown offline.
            s.join("Alice", "Bob").server.stop();
            Files.delete(folder.resolve("usercache.json"));
            Files.writeString(folder.resolve("usercache.json"),
                "[{\"name\":\"Carol\",\"uuid\":\"" + StandIn.id("Carol") + "\"}]");
            s.start().join("Alice").run("Alice: /locator add Bob").expect("Bob / Offline")
                .run("Alice: /locator add carol").expect("Carol / Offline")
                .run("click Alice confirm").expect("Carol can now see you");
        }
    }

    @Test
    void trustSurvivesARestart() throws Exception {
        try (var s = new StandIn(folder).start()) {
            s.join("Alice", "Bob").run("Alice: /locator add Bob", "click Alice confirm").expect("Bob can now see you");
            // The trust written before the restart is read back, with Bob now offline.
            s.restart().join("Alice").run("Alice: /locator list").expect("Players who can see you (1 of").expect("○ Bob");
        }
    }

    @Test
    void theConsoleHasNoListOfItsOwn() throws Exception {
        try (var s = new StandIn(folder).start()) {
            // The console is refused because it has no trust list.
            s.run("/locator list").expect("[Locator] Only players can do that.");
        }
    }
}
