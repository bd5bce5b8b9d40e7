/*
 * Runs every database read and write as a task on one dedicated thread with a bounded queue, and
 * gives each caller a future for the task's result. The first task opens the connection and
 * prepares the schema. A failing task closes the connection, so the next task opens it again.
 * Writes are single SQL statements with bound parameters, while load reads the whole trust table
 * and all known names in one task. close lets queued tasks finish before the connection is shut.
 */
package io.github.obteren.locatortrust;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteDataSource;

/// Keeps `trust.db`. A SQLite database allows only one writer at a time, so every trust change is
/// queued onto one thread here and written out in order.
final class TrustStore implements AutoCloseable {

  /// Everything a player is trusted by, and the last name seen for each known player, oldest
  /// first.
  record Contents(Map<UUID, Set<UUID>> viewersByOwner, Map<UUID, String> names) {}

  @FunctionalInterface
  private interface Work<T> {
    T run(Connection database) throws SQLException;
  }

  private static final Logger LOGGER = LoggerFactory.getLogger("LocatorBar Reimagined");

  private static final int SCHEMA_VERSION = 1;
  /**
   * At most this many tasks wait behind the running one; one more is refused at once with a failed
   * future instead of being queued.
   */
  private static final int MAX_QUEUED = 1024;
  private static final long CLOSE_TIMEOUT_SECONDS = 10;

  private final Path file;
  /**
   * One core thread and one maximum thread, so tasks run strictly one after another in the order
   * they were submitted.
   */
  private final ThreadPoolExecutor thread =
      new ThreadPoolExecutor(
          1,
          1,
          0,
          TimeUnit.SECONDS,
          new ArrayBlockingQueue<>(MAX_QUEUED),
          Thread.ofPlatform().name("LocatorBar Reimagined database").factory());
  /**
   * Used only from the database thread, apart from close, which touches it only after that thread
   * has terminated.
   */
  private Connection connection;

  TrustStore(Path file) {
    this.file = file;
  }

  CompletableFuture<Contents> load() {
    return submit(database -> new Contents(loadTrust(database), loadNames(database)));
  }

  CompletableFuture<Void> add(UUID owner, UUID viewer) {
    // OR IGNORE makes trusting an existing pair a no-op rather than a primary key error.
    return update(
        "INSERT OR IGNORE INTO trusts (owner, viewer, created) VALUES (?, ?, ?)",
        owner.toString(),
        viewer.toString(),
        System.currentTimeMillis());
  }

  CompletableFuture<Void> remove(UUID owner, UUID viewer) {
    return update(
        "DELETE FROM trusts WHERE owner = ? AND viewer = ?", owner.toString(), viewer.toString());
  }

  CompletableFuture<Void> clear(UUID owner) {
    return update("DELETE FROM trusts WHERE owner = ?", owner.toString());
  }

  /**
   * Upserts by uuid and refreshes name and last_seen, which puts a returning player last in the
   * name order that load returns.
   */
  CompletableFuture<Void> saveName(UUID player, String name) {
    return update(
        """
        INSERT INTO players (uuid, name, last_seen) VALUES (?, ?, ?)
        ON CONFLICT (uuid) DO UPDATE SET name = excluded.name, last_seen = excluded.last_seen
        """,
        player.toString(),
        name,
        System.currentTimeMillis());
  }

  @Override
  public void close() {
    // Stops new submissions but lets queued ones run, so pending trust changes are written before
    // the connection closes.
    thread.shutdown();
    try {
      if (thread.awaitTermination(CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        closeConnection();
      } else {
        LOGGER.error("trust.db did not finish saving in time");
        thread.shutdownNow();
      }
    } catch (InterruptedException interrupted) {
      thread.shutdownNow();
      // The interrupt flag is set again so the caller still sees the interruption.
      Thread.currentThread().interrupt();
    }
  }

  private CompletableFuture<Void> update(String sql, Object... parameters) {
    return submit(
        database -> {
          try (PreparedStatement statement = database.prepareStatement(sql)) {
            for (var i = 0; i < parameters.length; i++) {
              // JDBC parameters count from 1, so the argument at index i fills placeholder i + 1.
              statement.setObject(i + 1, parameters[i]);
            }
            statement.executeUpdate();
            return null;
          }
        });
  }

  private <T> CompletableFuture<T> submit(Work<T> work) {
    var result = new CompletableFuture<T>();
    try {
      thread.execute(
          () -> {
            try {
              // Opened on the first task, and again on the first task after a failure closed it.
              if (connection == null) {
                connection = open();
              }
              result.complete(work.run(connection));
            } catch (SQLException | IOException | RuntimeException | LinkageError failure) {
              // Dropping the connection after any failure means the next task starts with a fresh
              // one, including a new schema check.
              closeConnection();
              result.completeExceptionally(failure);
            }
          });
    } catch (RejectedExecutionException refused) {
      // The thread was closed or is already overloaded, so the work will never run; fail rather
      // than leaving the caller waiting.
      result.completeExceptionally(refused);
    }
    return result;
  }

  private Connection open() throws SQLException, IOException {
    // Made absolute first so that a bare file name still has a parent directory to create.
    Files.createDirectories(file.toAbsolutePath().getParent());
    var source = new SQLiteDataSource();
    source.setUrl("jdbc:sqlite:" + file);
    var opened = source.getConnection();
    try {
      prepareSchema(opened);
      return opened;
    } catch (SQLException | RuntimeException failure) {
      // A connection whose schema could not be prepared is closed before the failure is passed on,
      // so open never returns or leaks a half-ready one.
      opened.close();
      throw failure;
    }
  }

  private static void prepareSchema(Connection database) throws SQLException {
    try (Statement statement = database.createStatement()) {
      int version;
      try (ResultSet row = statement.executeQuery("PRAGMA user_version")) {
        row.next();
        version = row.getInt(1);
      }
      if (version > SCHEMA_VERSION) {
        // A later version manages the file; refuse it rather than rewriting it.
        throw new SQLException(
            "trust.db was written by a newer version of LocatorBar Reimagined");
      }
      statement.executeUpdate(
          """
          CREATE TABLE IF NOT EXISTS players (
            uuid TEXT PRIMARY KEY, name TEXT NOT NULL, last_seen INTEGER NOT NULL)
          """);
      statement.executeUpdate(
          """
          CREATE TABLE IF NOT EXISTS trusts (
            owner TEXT NOT NULL, viewer TEXT NOT NULL, created INTEGER NOT NULL,
            PRIMARY KEY (owner, viewer), CHECK (owner <> viewer))
          """);
      // Written after the tables exist, so the file is marked with this schema version for the
      // check above.
      statement.executeUpdate("PRAGMA user_version = " + SCHEMA_VERSION);
    }
  }

  private static Map<UUID, Set<UUID>> loadTrust(Connection database) throws SQLException {
    Map<UUID, Set<UUID>> viewersByOwner = new HashMap<>();
    try (var statement = database.createStatement();
        var rows = statement.executeQuery("SELECT owner, viewer FROM trusts")) {
      while (rows.next()) {
        // UUID.fromString throws on a malformed value; submit catches it as a RuntimeException, so
        // one bad row fails the whole load.
        viewersByOwner
            .computeIfAbsent(UUID.fromString(rows.getString(1)), ignored -> new HashSet<>())
            .add(UUID.fromString(rows.getString(2)));
      }
    }
    return viewersByOwner;
  }

  private static Map<UUID, String> loadNames(Connection database) throws SQLException {
    // Keeps the rows in the ORDER BY last_seen order, oldest first.
    Map<UUID, String> names = new LinkedHashMap<>();
    try (var statement = database.createStatement();
        var rows = statement.executeQuery("SELECT uuid, name FROM players ORDER BY last_seen")) {
      while (rows.next()) {
        names.put(UUID.fromString(rows.getString(1)), rows.getString(2));
      }
    }
    return names;
  }

  private void closeConnection() {
    if (connection == null) {
      return;
    }
    try {
      connection.close();
    } catch (SQLException failure) {
      LOGGER.warn("Could not close trust.db", failure);
    }
    // Cleared even when closing failed, so the next task opens a new connection rather than
    // reusing this one.
    connection = null;
  }
}
