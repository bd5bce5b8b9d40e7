/*
 * Holds the newest release version once it is known. On each player join, it sends the update
 * message to players with the reload permission, as long as the update checker setting is on.
 * Release tags are read from release JSON and stripped of a leading v. Versions are compared as
 * module versions, so numeric parts compare by value.
 */
package io.github.obteren.locatortrust;

import com.google.gson.JsonParser;

import java.lang.module.ModuleDescriptor;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Supplier;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Tells players who may reload the plugin when a newer release is known. Versions are compared
/// with their version rules rather than alphabetically.
final class UpdateChecker implements Listener {

  private static final Logger LOGGER = LoggerFactory.getLogger("LocatorBar Reimagined");
  /// Whether releases can be read at `LATEST_RELEASE` yet.
  private static final boolean RELEASES_ARE_PUBLIC = false;
  private static final URI LATEST_RELEASE =
      URI.create("https://api.github.com/repos/example-owner/example-repo/releases/latest");
  private static final Duration TIMEOUT = Duration.ofSeconds(10);
  private static final long MAX_RESPONSE_BYTES = 1024 * 1024;

  /**
   * The running version, used both in the comparison and in the message.
   */
  private final String version;
  private final Supplier<Settings> settings;

  // Volatile because it is written by the update check and read on join, on different threads.
  private volatile String newerVersion;

  UpdateChecker(String version, Supplier<Settings> settings) {
    this.version = version;
    this.settings = settings;
  }

  /// Asks for the latest release in the background; a failure is only logged.
  void check() {
    if (!RELEASES_ARE_PUBLIC) {
      return;
    }
    try {
      HttpClient.newBuilder()
          .connectTimeout(TIMEOUT)
          .build()
          .sendAsync(
              HttpRequest.newBuilder(LATEST_RELEASE).timeout(TIMEOUT).build(),
              HttpResponse.BodyHandlers.limiting(
                  HttpResponse.BodyHandlers.ofString(), MAX_RESPONSE_BYTES))
          .thenApply(UpdateChecker::latestVersion)
          .thenAccept(this::announceIfNewer)
          .exceptionally(UpdateChecker::logFailure);
    } catch (RuntimeException e) {
      logFailure(e);
    }
  }

  /// A 404 means no release exists yet; any other answer but 200 is an error.
  private static Optional<String> latestVersion(HttpResponse<String> response) {
    return switch (response.statusCode()) {
      case 200 -> Optional.of(latestVersion(response.body()));
      case 404 -> Optional.empty();
      default -> throw new IllegalStateException(
          "GitHub answered " + response.statusCode());
    };
  }

  /// Drops a leading "v" from the release tag, which `Version.parse` refuses.
  static String latestVersion(String releaseJson) {
    String tag = JsonParser.parseString(releaseJson).getAsJsonObject().get("tag_name").getAsString();
    // A tag of v1.2.0 becomes 1.2.0; a tag without the prefix is kept as it is.
    return tag.startsWith("v") ? tag.substring(1) : tag;
  }

  /**
   * Compares by version rules: 1.10.0 is newer than a running 1.9.0, although it sorts first as
   * text; a string that cannot be parsed makes parse throw.
   */
  boolean isNewer(String latest) {
    return ModuleDescriptor.Version.parse(latest)
            .compareTo(ModuleDescriptor.Version.parse(version))
        > 0;
  }

  private void announce(String latest) {
    newerVersion = latest;
    LOGGER.info("LocatorBar Reimagined {} is available. You have {}.", latest, version);
  }

  @EventHandler
  void onJoin(PlayerJoinEvent event) {
    // Read once into a local so the null check and the message use the same value even if another
    // thread writes it meanwhile.
    var announced = newerVersion;
    // Nothing is sent until a newer version is known, the setting is on and the player holds the
    // reload permission.
    if (announced == null
        || !settings.get().updateChecker()
        || !event.getPlayer().hasPermission("locatortrust.reload")) {
      return;
    }
    event
        .getPlayer()
        .sendMessage(
            settings
                .get()
                .messages()
                .get(
                    "update",
                    Messages.value("latest", announced),
                    Messages.value("version", version)));
  }

  private static Void logFailure(Throwable failure) {
    LOGGER.info("Could not check for updates: {}", failure.toString());
    return null;
  }

  private void announceIfNewer(Optional<String> latest) {
    latest.filter(this::isNewer).ifPresent(this::announce);
  }
}
