/*
 * Paper plugin entry point that builds the trust components, connects them and keeps their work on
 * the server thread. onEnable refuses to run while a plugin named LocatorTrust is loaded. Then
 * start checks the server, moves the data folder and reads settings. It builds the waypoints,
 * store, player directory, trust service, dialogs and update checker, registers the listeners and
 * the command, and loads trust data before the waypoints start. Any startup failure disables the
 * plugin with a prominent error. Components read settings through suppliers, so reload can swap
 * the field without rebuilding them.
 */
package io.github.obteren.locatortrust;

import io.github.obteren.locatortrust.waypoint.PaperWaypoints;
import io.papermc.paper.ServerBuildInfo;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class LocatorTrust extends JavaPlugin {

    /**
     * Matched exactly against the server's Minecraft version id in requireSupportedServer.
     */
    private static final List<String> SUPPORTED = List.of("26.1.2", "26.2", "26.3");

    private static final int BSTATS_ID = 0;

    /**
     * 30 × 20 = 600 ticks, which is 30 seconds at Minecraft's 20 ticks per second, used as the
     * trust service's delay before retrying.
     */
    private static final long RETRY_TICKS = 30 * 20;

    /**
     * Created with the instance rather than in start, so onDisable can mark it unavailable even
     * when start failed early.
     */
    private final TrustState state = new TrustState();

    private Path folder;

    private Settings settings;

    private PaperWaypoints waypoints;

    private TrustStore store;

    private TrustService trust;

    private UpdateChecker updates;

    @Override
    public void onEnable() {
        // The check comes before start, so nothing is moved, read or registered while that plugin
        // is loaded.
        if (this.getServer().getPluginManager().getPlugin("LocatorTrust") != null) {
            this.getSLF4JLogger().error(
                    """

                            ****************************************************************
                            LOCATORBAR REIMAGINED DID NOT START.
                            Its older version, LocatorTrust, is still installed and has been
                            left in charge. Stop the server, delete the LocatorTrust JAR
                            from the plugins folder, and start again. Your data is kept.
                            ****************************************************************""");
            this.getServer().getPluginManager().disablePlugin(this);
            return;
        }
        try {
            this.start();
        } catch (final Exception | LinkageError e) {
            // Any startup failure, including a missing or unsupported Paper API, must stop the
            // plugin loudly, because players' locations are no longer protected.
            this.getSLF4JLogger().error(
                    """

                            ****************************************************************
                            LOCATORBAR REIMAGINED IS OFF. PLAYERS' LOCATIONS ARE NOT PROTECTED.
                            Reason: {}
                            Players can join as usual, but Minecraft's own locator bar may
                            now show them to everyone. To turn the locator bar off, run:
                              gamerule locator_bar false
                            ****************************************************************""",
                    e.getMessage() == null ? e.toString() : e.getMessage(), e);
            this.getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // onDisable also runs after a failed or skipped start, when waypoints and store may still
        // be null, hence the checks.
        this.state.markUnavailable();
        if (this.waypoints != null) {
            this.waypoints.purgeAll();
        }
        if (this.store != null) {
            this.store.close();
        }
    }

    private void start() throws IOException, InvalidConfigurationException {
        // The server is checked before any data is moved or settings are read, so an unsupported
        // server leaves the data folder untouched.
        requireSupportedServer();
        // moveTo returns the folder to use from now on, and every later path in this class
        // resolves against it.
        this.folder = LocatorTrustData.moveTo(this.getDataFolder().toPath(), this::getResource);
        this.settings = this.readSettings();
        // The lambda reads this.settings at each call, so a reload changes the vanilla hiding
        // preference without rebuilding the waypoints.
        this.waypoints = new PaperWaypoints(this, this.state, () -> this.settings.preserveVanillaHiding());
        this.store = new TrustStore(this.folder.resolve("trust.db"));
        final var directory = new PlayerDirectory();
        final var knownPlayers = new KnownPlayers(directory, this.store);
        // The trust service gets runOnMainThread for server-thread work, a scheduler that delays
        // retries by RETRY_TICKS, and knownPlayers::load to receive the stored names when trust
        // data loads.
        this.trust = new TrustService(this.state, this.store, new OnlinePlayers(), this::runOnMainThread,
                task -> this.getServer().getScheduler().runTaskLater(this, task, RETRY_TICKS),
                knownPlayers::load);
        final var dialogs = new ConfirmationDialogs(() -> this.settings.messages());
        final var version = this.getPluginMeta().getVersion();
        this.updates = new UpdateChecker(version, () -> this.settings);
        for (final Listener listener : List.of(knownPlayers, dialogs, this.updates)) {
            this.getServer().getPluginManager().registerEvents(listener, this);
        }
        final var command = new LocatorTrustCommand(this.trust, directory, knownPlayers, dialogs,
                () -> this.settings, this::reload, version,
                ServerBuildInfo.buildInfo().minecraftVersionId());
        // Registered through Paper's Brigadier command API, with the alias lbr.
        this.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS,
                event -> event.registrar().register(command.build(), "Choose who can locate you", List.of("lbr")));
        // Trust data is loaded only after the listeners and command are registered, and before the
        // waypoints start.
        this.trust.load();
        if (this.settings.updateChecker()) {
            this.updates.check();
        }
        this.startMetrics();
        this.waypoints.start();
    }

    /** Metrics are not sent. */

    private void startMetrics() {
    }

    private static void requireSupportedServer() {
        final var server = ServerBuildInfo.buildInfo();
        if (!server.brandId().equals(ServerBuildInfo.BRAND_PAPER_ID)
                || !SUPPORTED.contains(server.minecraftVersionId())) {
            throw new IllegalStateException(
                    "This version of LocatorBar Reimagined is for Paper %s, but this is %s".formatted(
                            String.join(", ", SUPPORTED),
                            server.asString(ServerBuildInfo.StringRepresentation.VERSION_SIMPLE)));
        }
        // Enabling while players are connected is refused, as the exception message says, so
        // startup fails and the plugin is disabled.
        if (!Bukkit.getOnlinePlayers().isEmpty()) {
            throw new IllegalStateException("Cannot protect players who are already online");
        }
    }

    private Settings readSettings() throws IOException, InvalidConfigurationException {
        try {
            // A failed read is logged and the bundled defaults are used, so startup continues
            // instead of failing.
            return Settings.load(this.folder, this::getResource);
        } catch (IOException | InvalidConfigurationException e) {
            this.getSLF4JLogger().error("Using the default settings: {}", e.getMessage());
            return Settings.defaults(this::getResource);
        }
    }

    /**
     * Reloads settings while preserving the previous configuration when loading fails.
     *
     * <p>Vanilla hiding is refreshed, trust data is reloaded, and an update check is made when it was newly turned
     * on.</p>
     *
     * @param sender operator or console receiving the success or failure message
     */

    private void reload(final CommandSender sender) {
        final Settings loaded;
        try {
            loaded = Settings.load(this.folder, this::getResource);
        } catch (IOException | InvalidConfigurationException e) {
            // A broken edit must never take the live settings down with itself.
            this.getSLF4JLogger().warn("Kept the previous settings", e);
            sender.sendMessage(this.settings.messages().get("reload.failed",
                    Messages.value("reason", e.getMessage())));
            return;
        }
        // Computed before settings is replaced, so only a switch from off to on triggers a check:
        // old false and new true checks, while old true and new true does not.
        final boolean checkForUpdates = loaded.updateChecker() && !this.settings.updateChecker();
        this.settings = loaded;
        if (checkForUpdates) {
            this.updates.check();
        }
        // Apply the vanilla hiding preference that was just loaded.
        this.waypoints.refreshVanillaHiding();
        this.trust.load();
        sender.sendMessage(this.settings.messages().get("reload.done"));
    }

    /**
     * Runs the task at once on the server thread; from any other thread it is scheduled for the
     * server thread, and while the plugin is disabled the caller gets a RejectedExecutionException
     * instead.
     */
    private void runOnMainThread(final Runnable task) {
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            if (!this.isEnabled()) {
                throw new RejectedExecutionException("LocatorBar Reimagined is disabled");
            }
            this.getServer().getScheduler().runTask(this, task);
        }
    }

    /**
     * Turns the trust service's UUID-based requests into waypoint calls for online players; an
     * offline UUID is ignored, and hideFrom then returns an already completed future.
     */
    private final class OnlinePlayers implements TrustService.Visibility {

        @Override
        public void show(final UUID owner) {
            final var player = Bukkit.getPlayer(owner);
            if (player != null) {
                LocatorTrust.this.waypoints.show(player);
            }
        }

        @Override
        public void showAll() {
            Bukkit.getOnlinePlayers().forEach(LocatorTrust.this.waypoints::show);
        }

        @Override
        public CompletableFuture<Void> hideFrom(final UUID viewer) {
            final var player = Bukkit.getPlayer(viewer);
            return player == null ? CompletableFuture.completedFuture(null)
                    : LocatorTrust.this.waypoints.purge(player);
        }

        @Override
        public void hideAll() {
            LocatorTrust.this.waypoints.purgeAll();
        }
    }
}
