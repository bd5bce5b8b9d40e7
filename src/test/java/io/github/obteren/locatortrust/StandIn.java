/*
 * Runs a CraftServer in a temporary folder with the plug-in packed as a jar in plugins/, and gives
 * tests fluent steps over its output. Every line written to System.err, and every line passed to
 * the server's log callback, lands in one shared list. expect and never read that list from a
 * cursor that start, join and each matching expect move forward, so a check sees only lines after
 * the last step. bar instead polls the server for a player's bar. AutoCloseable lets
 * try-with-resources stop a running server.
 */
package io.github.obteren.locatortrust;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.bukkit.craftbukkit.CraftServer;

/** The stand-in server in a folder of its own, with the plug-in's jar in plugins/ and its console and log lines kept. */
final class StandIn implements AutoCloseable {
    /**
     * Shared by every instance and every test in the JVM, so the cursor, not the start of the
     * list, separates one test's lines from another's. It is synchronized so that server and test
     * threads can add while another thread reads.
     */
    private static final List<String> LINES = Collections.synchronizedList(new ArrayList<>());

    static {
        // Installed once, when the class loads. Each byte still goes to the previous stream. A
        // line is stored only when its newline arrives, so trailing text without one is never
        // stored.
        PrintStream original = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            // Synchronized because every thread writing to System.err shares one line buffer.
            @Override
            public synchronized void write(int b) {
                original.write(b);
                if (b == '\n') {
                    LINES.add(line.toString());
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        }, true));
    }

    final Path folder;
    /**
     * Tests write config.yml and trust.db here before or during a run.
     */
    final Path data;
    CraftServer server;
    /**
     * Index into LINES of the first line that expect and never still look at.
     */
    private int cursor;

    StandIn(Path folder) {
        this.folder = folder;
        this.data = folder.resolve("plugins/LocatorBarReimagined");
        try {
            // The code source holding LocatorTrust's compiled classes is treated as a folder and
            // packed into LocatorBarReimagined.jar, which the server loads from plugins/.
            Path classes = Path.of(LocatorTrust.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            jar(folder.resolve("plugins/LocatorBarReimagined.jar"), classes);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Packs a folder into a jar, as the build does. */
    static void jar(Path jar, Path from) {
        // Creates the parent folders first. Only regular files become entries. Names are relative
        // to the source folder, with backslashes turned into '/' as jar entry names require.
        try (var out = new JarOutputStream(Files.newOutputStream(Files.createDirectories(jar.getParent()).resolve(jar.getFileName())));
             Stream<Path> files = Files.walk(from)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                out.putNextEntry(new JarEntry(from.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    StandIn start() {
        // The cursor is set before the server starts, so start-up lines such as load errors can be
        // expected right away.
        cursor = LINES.size();
        // Server log lines go straight into LINES, alongside the System.err output.
        server = new CraftServer(folder, LINES::add);
        server.start();
        return this;
    }

    /**
     * Each string is handed to the server in order: console commands, and scripted lines such as
     * "join Alice", "click Alice confirm" or "Alice: /locator list".
     */
    StandIn run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
        return this;
    }

    /** Joins the players, then waits until the first one's trust list can be read. */
    StandIn join(String... names) throws InterruptedException {
        for (String name : names) {
            run("join " + name);
        }
        // Repeats "/locator list" as the first player up to 200 times, 50 ms apart, until no reply
        // from that try contains "cannot be used". If the list never loads, it gives up after
        // about 10 seconds without failing. The cursor then skips all these lines so that later
        // expects do not match them.
        for (int tries = 0; tries < 200; tries++) {
            int before = LINES.size();
            run(names[0] + ": /locator list");
            if (LINES.subList(before, LINES.size()).stream().noneMatch(line -> line.contains("cannot be used"))) {
                break;
            }
            Thread.sleep(50);
        }
        cursor = LINES.size();
        return this;
    }

    /** Waits for a line containing the text, after the last one expected. */
    StandIn expect(String text) {
        // Scans from the cursor for up to 10 seconds, checking every 5 ms. A match moves the
        // cursor just past the matched line, so consecutive expects must match lines in order and
        // one line cannot satisfy two of them. Holding the LINES lock keeps the list steady while
        // it is scanned.
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            synchronized (LINES) {
                for (int i = cursor; i < LINES.size(); i++) {
                    if (LINES.get(i).contains(text)) {
                        cursor = i + 1;
                        return this;
                    }
                }
            }
            LockSupport.parkNanos(5_000_000);
        }
        // On timeout, the failure message lists every line after the cursor.
        fail("No line containing \"" + text + "\" in:\n" + String.join("\n", LINES.subList(Math.min(cursor, LINES.size()), LINES.size())));
        return this;
    }

    /** Asserts that no line since the last one expected contains the text. */
    StandIn never(String text) {
        // Checks only lines that have already arrived, without waiting, and leaves the cursor
        // where it is.
        synchronized (LINES) {
            assertTrue(LINES.subList(cursor, LINES.size()).stream().noneMatch(line -> line.contains(text)),
                () -> "Unexpected \"" + text + "\" in:\n" + String.join("\n", LINES.subList(cursor, LINES.size())));
        }
        return this;
    }

    /** Waits until a player's client holds just these markers, in the order they came. */
    StandIn bar(String name, String markers) {
        // The one-element array lets the lambda passed to server.call hand back its result.
        String[] shown = new String[1];
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; ) {
            // Each try advances the server one step, reads the bar and compares the whole text
            // "<name>'s locator bar: <markers>", so extra or reordered markers do not match. After
            // 10 seconds it fails with the last text read.
            server.skip(1);
            server.call(() -> shown[0] = server.bar(name));
            if (shown[0].equals(name + "'s locator bar: " + markers)) {
                return this;
            }
            LockSupport.parkNanos(5_000_000);
        }
        fail(shown[0] + ", not " + markers);
        return this;
    }

    /**
     * Reuses the same folder, so the files the previous run wrote are kept; start resets the
     * cursor.
     */
    StandIn restart() throws InterruptedException {
        server.stop();
        return start();
    }

    /**
     * Builds the name-based UUID that offline-mode servers give a player, so rows from trustDb and
     * usercache.json match the players who join.
     */
    static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Writes a trust.db with trusts and names before the start, in the plug-in's schema at a given version. */
    void trustDb(int version, String... ownerViewerPairs) throws SQLException, IOException {
        // Pairs are read two at a time, owner then viewer, so the name count must be even and each
        // pair distinct under the trusts primary key. Each name gets a players row with last_seen
        // 0. INSERT OR IGNORE stores a name that appears in several pairs only once.
        Files.createDirectories(data);
        try (var db = DriverManager.getConnection("jdbc:sqlite:" + data.resolve("trust.db"));
             var schema = db.createStatement()) {
            schema.executeUpdate("CREATE TABLE IF NOT EXISTS players (uuid TEXT PRIMARY KEY, name TEXT NOT NULL, last_seen INTEGER NOT NULL)");
            schema.executeUpdate("CREATE TABLE IF NOT EXISTS trusts (owner TEXT NOT NULL, viewer TEXT NOT NULL, created INTEGER NOT NULL, PRIMARY KEY (owner, viewer))");
            for (int i = 0; i < ownerViewerPairs.length; i += 2) {
                for (String name : List.of(ownerViewerPairs[i], ownerViewerPairs[i + 1])) {
                    try (var row = db.prepareStatement("INSERT OR IGNORE INTO players VALUES (?, ?, 0)")) {
                        row.setString(1, id(name).toString());
                        row.setString(2, name);
                        row.executeUpdate();
                    }
                }
                try (var row = db.prepareStatement("INSERT INTO trusts VALUES (?, ?, 0)")) {
                    row.setString(1, id(ownerViewerPairs[i]).toString());
                    row.setString(2, id(ownerViewerPairs[i + 1]).toString());
                    row.executeUpdate();
                }
            }
            // The version is stamped last. Tests use 1 for a file the plug-in loads and 2 for one
            // it refuses.
            schema.executeUpdate("PRAGMA user_version = " + version);
        }
    }

    /**
     * Overwrites config.yml in the data folder. Tests follow it with a start or "/locator reload"
     * before relying on it.
     */
    void config(String text) throws IOException {
        Files.writeString(Files.createDirectories(data).resolve("config.yml"), text);
    }

    @Override
    public void close() throws InterruptedException {
        // Stops only a server that was started and is still running, so tests that already stopped
        // it close without a second stop.
        if (server != null && server.isRunning()) {
            server.stop();
        }
    }
}
