/*
 * Checks how config.yml and messages.yml are loaded, validated and carried over from the
 * LocatorTrust data folder into LocatorBarReimagined's. Some tests call Settings.load and
 * LocatorTrustData.moveTo directly, with the bundled resources as defaults; others start StandIn
 * and read the log. The move keeps only values that differ from the bundled files and keeps the
 * moved files as .old copies. It does not happen while the LocatorTrust plug-in is still
 * installed.
 */
package io.github.obteren.locatortrust;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {
    /**
     * Opens a named resource from the test class path. It is passed to Settings.load and
     * LocatorTrustData.moveTo as the source of bundled defaults.
     */
    private static final Function<String, InputStream> BUNDLED = SettingsTest.class.getClassLoader()::getResourceAsStream;

    @TempDir
    Path folder;

    /** Stands for the older version's plug-in. */
    public static final class OldVersion extends JavaPlugin {
    }

    /**
     * Reads a whole bundled resource and decodes it with the platform default charset, because no
     * charset is given.
     */
    private static String bundled(String name) throws IOException {
        try (InputStream in = BUNDLED.apply(name)) {
            return new String(in.readAllBytes());
        }
    }

    /**
     * Builds plugins/LocatorTrust under the temporary folder with the given config and messages
     * text, and returns that folder.
     */
    private Path oldFolder(String config, String messages) throws IOException {
        Path old = Files.createDirectories(folder.resolve("plugins/LocatorTrust"));
        Files.writeString(old.resolve("config.yml"), config);
        Files.writeString(old.resolve("messages.yml"), messages);
        return old;
    }

    @Test
    void theOlderVersionsFolderIsMovedKeepingOnlyWhatWasChanged() throws Exception {
        // Only trust-limit and the add message differ from the bundled text, so those two are the
        // values expected to survive the move.
        oldFolder(bundled("config.yml").replace("trust-limit: -1", "trust-limit: 3"),
            bundled("locatortrust-messages.yml").replace("\"<prefix> <green>You now trust <player>.\"", "\"<prefix> Okay, <player>.\""));
        try (var s = new StandIn(folder)) {
            // trustDb writes into the new data folder, so the file is moved into the LocatorTrust
            // folder and the emptied new folder is deleted. At start, only LocatorTrust's data
            // exists.
            s.trustDb(1, "Alice", "Bob");
            Files.move(s.data.resolve("trust.db"), folder.resolve("plugins/LocatorTrust/trust.db"));
            Files.delete(s.data);
            // After the move, the limit of 3 shows in the list header and the edited add message
            // is used.
            s.start().expect("Moved LocatorTrust's data").join("Alice", "Carol")
                .run("Alice: /locator list").expect("Players who can see you (1 of 3):").expect("○ Bob")
                .run("Alice: /locator add Carol", "click Alice confirm").expect("[Alice] [Locator] Okay, Carol.");
            String messages = Files.readString(s.data.resolve("messages.yml"));
            // Unedited messages follow the current bundled text, so its wording is present and the
            // other wording is not.
            assertTrue(messages.contains("Let this player see you?") && !messages.contains("You no longer trust"), messages);
            assertTrue(Files.exists(s.data.resolve("config.yml.old")) && Files.exists(s.data.resolve("messages.yml.old")));
            // Recreating the LocatorTrust folder before a restart must not trigger a second move.
            // The restart logs a line containing "not the older" and leaves the folder in place.
            Files.createDirectories(folder.resolve("plugins/LocatorTrust"));
            s.restart().expect("not the older");
            assertTrue(Files.exists(folder.resolve("plugins/LocatorTrust")));
        }
    }

    @Test
    void badSettingsAreRefusedNamingTheKey() throws Exception {
        try (var s = new StandIn(folder)) {
            // A trust-limit of 0 is outside the accepted range, so start falls back to the
            // defaults and names the key. The default has no limit, so adding Bob succeeds.
            s.config("trust-limit: 0\n");
            s.start().expect("Using the default settings: config.yml: trust-limit must be a whole number above 0, or -1")
                .join("Alice", "Bob").run("Alice: /locator add Bob", "click Alice confirm").expect("Bob can now see you");
            // A reload with one bad key keeps the settings already in use instead of the partly
            // valid file.
            s.config("trust-limit: 1\nupdate-checker: \"yes\"\n");
            s.run("/locator reload").expect("Kept the previous settings: config.yml: update-checker must be true or false");
            // With config.yml valid again, messages.yml is checked on the same reload: first a
            // number where text is needed, then text where a section is needed. Each error names
            // its key.
            s.config("trust-limit: 1\n");
            Files.writeString(s.data.resolve("messages.yml"), "cancelled: 5\n");
            s.run("/locator reload").expect("messages.yml: cancelled must be text");
            Files.writeString(s.data.resolve("messages.yml"), "add: plain\n");
            // The list still says "of no limit", so the trust-limit of 1 that came with the
            // refused reloads was never applied.
            s.run("/locator reload").expect("messages.yml: add must be a section")
                .run("Alice: /locator list").expect("(1 of no limit)");
        }
    }

    @Test
    void theOlderVersionStillInstalledKeepsThisOneOff() throws Exception {
        Path old = oldFolder("trust-limit: 3\n", "");
        Path jar = folder.resolve("old");
        Files.createDirectories(jar);
        // The hand-written plugin.yml makes the packed jar load OldVersion as a plug-in named
        // LocatorTrust.
        Files.writeString(jar.resolve("plugin.yml"), "name: LocatorTrust\nversion: 0.9\nmain: " + OldVersion.class.getName() + "\n");
        StandIn.jar(folder.resolve("plugins/LocatorTrust.jar"), jar);
        try (var s = new StandIn(folder).start()) {
            // With LocatorTrust installed, this plug-in logs that it did not start and registers
            // no /locator command. It creates no data folder and leaves the LocatorTrust config
            // untouched.
            s.expect("LOCATORBAR REIMAGINED DID NOT START").run("/locator version").expect("Unknown or incomplete command");
            assertFalse(Files.exists(s.data));
            assertEquals("trust-limit: 3\n", Files.readString(old.resolve("config.yml")));
        }
    }

    @Test
    void anEditedMessageShowsAfterReloadWithItsPrefix() throws Exception {
        try (var s = new StandIn(folder).start()) {
            // The custom prefix is expanded inside the version message. The <red> tag does not
            // appear in the logged text.
            Files.writeString(s.data.resolve("messages.yml"), "prefix: \"<red>[P]\"\nversion: \"<prefix> <white>v<version>\"\n");
            s.run("/locator reload", "/locator version").expect("[P] v1.0.0");
        }
    }

    @Test
    void settingsAreCheckedAndMissingKeysTakeTheBundledValue() throws Exception {
        // Each value breaks a rule: a limit of 0 or below -1, a fraction, quoted text for a
        // boolean, and a number for a boolean. Each one must make load throw.
        for (String bad : new String[] {"trust-limit: 0", "trust-limit: -2", "trust-limit: 2.5", "update-checker: \"true\"",
            "preserve-vanilla-hiding: 1"}) {
            Files.writeString(folder.resolve("config.yml"), bad);
            assertThrows(InvalidConfigurationException.class, () -> Settings.load(folder, BUNDLED), bad);
        }
        // A file holding only trust-limit takes preserve-vanilla-hiding false and update-checker
        // true from the bundled file.
        Files.writeString(folder.resolve("config.yml"), "trust-limit: 7\n");
        var settings = Settings.load(folder, BUNDLED);
        assertEquals(7, settings.trustLimit());
        assertFalse(settings.preserveVanillaHiding());
        assertTrue(settings.updateChecker());
        Files.writeString(folder.resolve("config.yml"), "trust-limit: -1\n");
        // -1 is accepted and read back as the value for no limit.
        assertEquals(-1, Settings.load(folder, BUNDLED).trustLimit());
    }

    @Test
    void restyleCarriesOverOnlyChangedValuesAndKeepsTheFirstOldCopy() throws Exception {
        // Only the expired message differs from the bundled text, and a messages.yml.old already
        // exists in the LocatorTrust folder.
        Path old = oldFolder(bundled("config.yml"), bundled("locatortrust-messages.yml").replace("Expired.", "Too late."));
        Files.writeString(old.resolve("messages.yml.old"), "first");
        // moveTo returns the new folder. Its config.yml equals the bundled bytes because nothing
        // in it was changed, while config.yml.old keeps the previous file.
        Path moved = LocatorTrustData.moveTo(folder.resolve("plugins/LocatorBarReimagined"), BUNDLED);
        assertArrayEquals(BUNDLED.apply("config.yml").readAllBytes(), Files.readAllBytes(moved.resolve("config.yml")));
        assertEquals(bundled("config.yml"), Files.readString(moved.resolve("config.yml.old")));
        // The existing messages.yml.old is carried over as it was, not replaced by the newly moved
        // file.
        assertEquals("first", Files.readString(moved.resolve("messages.yml.old")));
        String messages = Files.readString(moved.resolve("messages.yml"));
        assertTrue(messages.contains("expired: <prefix> Too late.") && !messages.contains("That request has expired")
            && messages.contains("Settings reloaded."), messages);
    }
}
