// Stand-in for the Paper host: a server that loads the plug-in jars in plugins/, ticks a main thread 20 times a
// second, connects players through Netty pipelines as the server's network layer does, and takes console lines.
package org.bukkit.craftbukkit;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;
import com.destroystokyo.paper.profile.PlayerProfile;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.channel.embedded.EmbeddedChannel;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.network.ChannelInitializeListenerHolder;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.body.DialogBody;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundTrackedWaypointPacket;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerHideEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public final class CraftServer implements Server, PluginManager, BukkitScheduler {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");
    private static final long TICK_NANOS = 50_000_000L;
    private static final AttributeModifier CROUCH = new AttributeModifier(
        Identifier.withDefaultNamespace("waypoint_transmit_range_crouch"), -1.0,
        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    private static final String VERBS = """
        Console verbs: join NAME, quit NAME, op NAME, deop NAME, NAME: /command, /command,
        click NAME confirm|cancel, tab NAME /partial command, bar NAME, sneak NAME, stand NAME,
        spawn NAME, hide VIEWER TARGET, stop""";

    private record Registered(Plugin plugin, Listener listener, Method method, EventPriority priority) {
    }

    private record Task(long due, long order, Plugin plugin, Runnable work) {
    }

    private record Source(CommandSender getSender) implements CommandSourceStack {
    }

    private record Offline(UUID getUniqueId, String getName, boolean hasPlayedBefore) implements OfflinePlayer {
    }

    private final Path folder;
    private final Consumer<String> out;
    private final MinecraftServer minecraft = new MinecraftServer();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Registered> handlers = new ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<UUID, CraftPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, ClientView> clients = new LinkedHashMap<>();
    private final Map<UUID, String> userCache = new LinkedHashMap<>();
    private final Set<UUID> operators = new HashSet<>();
    private final PriorityQueue<Task> tasks = new PriorityQueue<>(
        Comparator.comparingLong(Task::due).thenComparingLong(Task::order));
    private final BlockingQueue<Runnable> lines = new LinkedBlockingQueue<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print(plain(message));
        }
    };
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private volatile boolean running;
    private long currentTick;
    private long taskOrder;
    private int entityIds;

    /** A server in folder, printing what its console shows to out. */
    public CraftServer(Path folder, Consumer<String> out) {
        this.folder = folder.toAbsolutePath();
        this.out = out;
        Bukkit.setServer(this);
        ChannelInitializeListenerHolder.listeners().clear();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        CraftServer server = new CraftServer(Path.of(""), System.out::println);
        server.start();
        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.running && (line = in.readLine()) != null; ) {
            server.run(line);
        }
        if (server.running) {
            server.run("stop");
        }
        server.mainThread.join();
        System.exit(0);
    }

    /** Starts the main thread and loads and enables the plug-ins on it. */
    public void start() {
        running = true;
        mainThread.start();
        call(this::boot);
    }

    /** Runs one console line on the main thread and waits until it is done. */
    public void run(String line) {
        call(() -> console(line));
    }

    /** Runs work on the main thread and waits until it is done. */
    public void call(Runnable work) {
        if (isPrimaryThread()) {
            work.run();
            return;
        }
        var done = new CompletableFuture<Void>();
        lines.add(() -> {
            try {
                work.run();
                done.complete(null);
            } catch (RuntimeException | Error e) {
                done.completeExceptionally(e);
            }
        });
        done.join();
    }

    /** Runs that many ticks at once, for tries that would otherwise wait. */
    public void skip(int ticks) {
        call(() -> {
            for (int i = 0; i < ticks; i++) {
                tick();
            }
        });
    }

    /** Stops the server and waits for its main thread to end. */
    public void stop() throws InterruptedException {
        if (running) {
            run("stop");
        }
        mainThread.join();
    }

    public boolean isRunning() {
        return running;
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            long now = System.nanoTime();
            if (now >= next) {
                tick();
                next += TICK_NANOS;
                continue;
            }
            try {
                Runnable line = lines.poll(next - now, TimeUnit.NANOSECONDS);
                if (line != null) {
                    line.run();
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                LOGGER.error("Error on the main thread", e);
            }
        }
    }

    private void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            currentTick++;
            while (!tasks.isEmpty() && tasks.peek().due() <= currentTick) {
                due.add(tasks.poll());
            }
        }
        for (Task task : due) {
            if (task.plugin().isEnabled()) {
                try {
                    task.work().run();
                } catch (RuntimeException e) {
                    LOGGER.error("Task of {} failed", task.plugin().getName(), e);
                }
            }
        }
        minecraft.overworld().getWaypointManager().tick();
        clients.values().forEach(ClientView::read);
    }

    private void boot() {
        loadUserCache();
        Path dir = folder.resolve("plugins");
        try (Stream<Path> files = Files.list(Files.createDirectories(dir))) {
            // Plug-ins load in the sorted order of their jar file names, and depend, softdepend
            // and loadbefore in the descriptor are not read, whereas Paper orders loading and
            // enabling by those declarations.
            files.filter(file -> file.toString().endsWith(".jar")).sorted().forEach(this::load);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JavaPlugin plugin : List.copyOf(plugins.values())) {
            LOGGER.info("Enabling {} v{}", plugin.getName(), plugin.getPluginMeta().getVersion());
            try {
                plugin.setEnabled(true);
            } catch (RuntimeException | Error e) {
                LOGGER.error("Error occurred while enabling {}", plugin.getName(), e);
                disablePlugin(plugin);
            }
        }
        Commands registrar = (node, description, aliases) -> {
            // Each label and alias goes in bare. Paper also registers every command under a
            // namespaced label made from the plug-in's name, which this stub does not.
            dispatcher.register(node.getName(), node);
            aliases.forEach(alias -> dispatcher.register(alias, node));
        };
        plugins.values().forEach(plugin -> plugin.getLifecycleManager().fire(() -> registrar));
        print("Done! Stand-in Paper server for Minecraft " + io.papermc.paper.ServerBuildInfo.buildInfo().minecraftVersionId()
            + ". Type help for the console verbs.");
    }

    /** Reads a jar's descriptor, makes its main class and gives it its data folder, as Paper does. */
    private void load(Path jar) {
        try {
            var file = new JarFile(jar.toFile());
            var entry = file.getEntry("paper-plugin.yml") != null ? file.getEntry("paper-plugin.yml") : file.getEntry("plugin.yml");
            if (entry == null) {
                LOGGER.error("{} has no plug-in descriptor", jar.getFileName());
                return;
            }
            Map<String, Object> descriptor = new Yaml().load(file.getInputStream(entry));
            String name = String.valueOf(descriptor.get("name"));
            var permissions = new HashMap<String, String>();
            if (descriptor.get("permissions") instanceof Map<?, ?> declared) {
                declared.forEach((permission, details) -> permissions.put(String.valueOf(permission),
                    details instanceof Map<?, ?> map ? String.valueOf(map.get("default")).toLowerCase() : "op"));
            }
            var meta = new PluginMeta(name, String.valueOf(descriptor.get("version")),
                String.valueOf(descriptor.get("main")), permissions);
            var loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader());
            var plugin = (JavaPlugin) loader.loadClass(meta.getMainClass()).getDeclaredConstructor().newInstance();
            plugin.init(this, meta, folder.resolve("plugins").resolve(name).toFile(), file);
            permissionDefaults.putAll(permissions);
            plugins.put(name, plugin);
            LOGGER.info("Loading {} v{}", name, meta.getVersion());
        } catch (IOException | ReflectiveOperationException | RuntimeException | LinkageError e) {
            LOGGER.error("Could not load {}", jar.getFileName(), e);
        }
    }

    private void console(String line) {
        line = line.stripLeading();
        int colon = line.indexOf(": /");
        if (line.isBlank()) {
            return;
        }
        if (line.startsWith("/")) {
            command(console, line.substring(1));
            return;
        }
        if (colon > 0) {
            CraftPlayer player = playerOrSay(line.substring(0, colon));
            if (player != null) {
                command(player, line.substring(colon + 3));
            }
            return;
        }
        String[] words = line.split(" +");
        String verb = words[0];
        int needed = switch (verb) {
            case "stop", "help" -> 1;
            case "click", "hide" -> 3;
            default -> 2;
        };
        if (words.length < needed) {
            print(VERBS);
            return;
        }
        switch (verb) {
            case "join" -> join(words[1]);
            case "op", "deop" -> {
                UUID id = offlineId(words[1]);
                if (verb.equals("op") ? operators.add(id) : operators.remove(id)) {
                    print((verb.equals("op") ? "Made " : "Made no longer ") + words[1] + " a server operator");
                }
            }
            case "spawn" -> spawn(words[1]);
            case "stop" -> stopServer();
            case "help" -> print(VERBS);
            default -> {
                CraftPlayer player = playerOrSay(words[1]);
                if (player != null) {
                    playerVerb(verb, player, words, line);
                }
            }
        }
    }

    private void playerVerb(String verb, CraftPlayer player, String[] words, String line) {
        switch (verb) {
            case "quit" -> disconnect(player);
            case "click" -> click(player, words[2]);
            case "tab" -> {
                int slash = line.indexOf('/');
                try {
                    List<String> offered = slash < 0 ? List.of()
                        : dispatcher.suggest(line.substring(slash + 1), new Source(player));
                    print(offered.isEmpty() ? "(no completions)" : String.join(", ", offered));
                } catch (CommandSyntaxException e) {
                    print(e.getMessage());
                }
            }
            case "bar" -> print(bar(player.getName()));
            case "sneak", "stand" -> {
                AttributeInstance range = player.getHandle().getAttributes().getInstance(Attributes.WAYPOINT_TRANSMIT_RANGE);
                range.removeModifier(CROUCH.id());
                if (verb.equals("sneak")) {
                    range.addTransientModifier(CROUCH);
                }
                print(player.getName() + (verb.equals("sneak") ? " is sneaking" : " stands up"));
            }
            case "hide" -> {
                CraftPlayer target = playerOrSay(words[2]);
                if (target != null) {
                    player.hide(target);
                    print(target.getName() + " is hidden from " + player.getName());
                    callEvent(new PlayerHideEntityEvent(player, target));
                }
            }
            default -> print(VERBS);
        }
    }

    private void command(CommandSender sender, String input) {
        try {
            dispatcher.execute(input, new Source(sender));
        } catch (CommandSyntaxException e) {
            sender.sendMessage(Component.text(e.getMessage()));
        } catch (RuntimeException e) {
            LOGGER.error("Command failed: /{}", input, e);
            sender.sendMessage(Component.text("An unexpected error occurred trying to execute that command"));
        }
    }

    /** Connects a player: pipeline set up, play begun, into the world, online, joined. */
    private void join(String name) {
        UUID id = offlineId(name);
        if (online.containsKey(id)) {
            print(name + " is already online");
            return;
        }
        userCache.put(id, name);
        saveUserCache();
        var channel = new EmbeddedChannel();
        Connection.configureSerialization(channel.pipeline(), PacketFlow.SERVERBOUND, false, null);
        var connection = new Connection(PacketFlow.SERVERBOUND);
        connection.configurePacketHandler(channel.pipeline());
        connection.channel = channel;
        ChannelInitializeListenerHolder.listeners().values().forEach(listener -> listener.afterInitChannel(channel));
        ServerLevel level = minecraft.overworld();
        var handle = new ServerPlayer(level, id, name);
        new ServerGamePacketListenerImpl(connection, handle);
        // The pipeline is switched straight to the play protocol, with no handshake, login or
        // configuration phase before it, as a real server would run for a connecting client.
        connection.setupOutboundProtocol(GameProtocols.CLIENTBOUND_TEMPLATE.bind(
            RegistryFriendlyByteBuf.decorator(minecraft.registryAccess())));
        var player = new CraftPlayer(this, handle);
        clients.put(id, new ClientView(channel));
        connection.send(new ClientboundLoginPacket(++entityIds));
        callEvent(new EntityAddToWorldEvent(player));
        level.addFreshEntity(handle);
        online.put(id, player);
        print(name + " joined the game");
        callEvent(new PlayerJoinEvent(player));
    }

    /** Takes a player out: quit event, out of the world, connection closed. */
    public void disconnect(CraftPlayer player) {
        if (online.get(player.getUniqueId()) != player) {
            return;
        }
        callEvent(new PlayerQuitEvent(player));
        minecraft.overworld().removeEntity(player.getHandle());
        callEvent(new EntityRemoveFromWorldEvent(player));
        online.remove(player.getUniqueId());
        player.disconnected();
        clients.remove(player.getUniqueId()).read();
        player.getHandle().connection.connection.channel.close();
        print(player.getName() + " left the game");
    }

    private void spawn(String name) {
        var mob = new LivingEntity(minecraft.overworld(), UUID.randomUUID(), name,
            AttributeSupplier.builder().add(Attributes.WAYPOINT_TRANSMIT_RANGE, 6.0E7).build());
        callEvent(new EntityAddToWorldEvent(mob::getUUID));
        minecraft.overworld().addFreshEntity(mob);
        print(name + " was spawned");
    }

    private void click(CraftPlayer player, String button) {
        if (!button.equals("confirm") && !button.equals("cancel")) {
            print(VERBS);
            return;
        }
        Dialog dialog = player.closeOpenDialog();
        if (dialog == null) {
            print(player.getName() + " has no dialog open");
            return;
        }
        ActionButton pressed = button.equals("confirm") ? dialog.type().yes() : dialog.type().no();
        if (!pressed.action().click(player)) {
            print("(the button does nothing any more)");
        }
    }

    private void stopServer() {
        print("Stopping the server");
        List<JavaPlugin> loaded = new ArrayList<>(plugins.values());
        java.util.Collections.reverse(loaded);
        loaded.forEach(this::disablePlugin);
        clients.values().forEach(ClientView::read);
        running = false;
    }

    /** What a player's client shows on its locator bar. */
    public String bar(String name) {
        ClientView view = clients.get(offlineId(name));
        if (view == null) {
            return name + " is not online";
        }
        view.read();
        List<String> shown = new ArrayList<>();
        for (UUID id : view.markers) {
            Entity entity = minecraft.overworld().getEntity(id);
            shown.add(entity != null ? entity.getScoreboardName() : userCache.getOrDefault(id, id.toString()));
        }
        return name + "'s locator bar: " + (shown.isEmpty() ? "(empty)" : String.join(", ", shown));
    }

    public CraftPlayer player(String name) {
        return online.get(offlineId(name));
    }

    private CraftPlayer playerOrSay(String name) {
        CraftPlayer player = player(name);
        if (player == null) {
            print(name + " is not online");
        }
        return player;
    }

    /**
     * Every player gets the offline-mode UUID built from the name, as Paper does in offline mode.
     * An online-mode Paper server uses the account's own UUID instead.
     */
    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public boolean hasPermission(UUID player, String permission) {
        // Only the descriptor's default value decides. There are no permission attachments, child
        // permissions or operator levels here. Only the exact strings true, false and not op are
        // told apart, and anything else, including spellings such as !op that Bukkit also reads as
        // not-op, counts as op.
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !operators.contains(player);
            default -> operators.contains(player);
        };
    }

    private void loadUserCache() {
        Path file = folder.resolve("usercache.json");
        try {
            if (Files.exists(file)) {
                List<Map<String, String>> entries = new Gson().fromJson(Files.readString(file),
                    new TypeToken<List<Map<String, String>>>() {}.getType());
                entries.forEach(entry -> userCache.put(UUID.fromString(entry.get("uuid")), entry.get("name")));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void saveUserCache() {
        List<Map<String, String>> entries = new ArrayList<>();
        userCache.forEach((id, name) -> entries.add(Map.of("name", name, "uuid", id.toString())));
        try {
            Files.writeString(folder.resolve("usercache.json"), new Gson().toJson(entries));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void print(String line) {
        out.accept(line);
    }

    public void print(CraftPlayer player, Component message) {
        print("[" + player.getName() + "] " + plain(message));
    }

    /** Shows a dialog on the console: title, body, and the two buttons. */
    public void print(CraftPlayer player, Dialog dialog) {
        String to = "[" + player.getName() + "] ";
        print(to + "dialog: " + plain(dialog.base().title()));
        for (DialogBody body : dialog.base().body()) {
            switch (body) {
                case DialogBody.PlainMessage message -> print(to + "  " + plain(message.contents()));
                case DialogBody.Item item -> {
                    var shown = item.item().getData(DataComponentTypes.PROFILE);
                    String head = shown == null ? "a blank player head" : shown.profile().getName() + "'s head";
                    print(to + "  (" + head + ") " + (item.description() == null ? "" : plain(item.description().contents())));
                }
                default -> print(to + "  " + body);
            }
        }
        print(to + "  [" + plain(dialog.type().yes().label()) + "] [" + plain(dialog.type().no().label())
            + "]  (click " + player.getName() + " confirm | cancel)");
    }

    public String plain(Component message) {
        return PlainTextComponentSerializer.plainText().serialize(message).replace("\n", " / ");
    }

    // PluginManager

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            LOGGER.info("Disabling {}", plugin.getName());
            ((JavaPlugin) plugin).setEnabled(false);
            synchronized (tasks) {
                tasks.removeIf(task -> task.plugin() == plugin);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are scanned, so public handlers
        // inherited from a superclass are missed, though Bukkit finds them. Registering for a
        // disabled plug-in is accepted here, whereas Bukkit throws IllegalPluginAccessException.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1
                && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Registered(plugin, listener, method, handler.priority()));
            }
        }
    }

    /** Calls every enabled plug-in's handlers for the event, LOWEST first and MONITOR last. */
    public void callEvent(Event event) {
        List<Registered> matching = handlers.stream()
            .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
            .sorted(Comparator.comparing(Registered::priority))
            .toList();
        for (Registered handler : matching) {
            if (handler.plugin().isEnabled()) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    LOGGER.error("Could not pass {} to {}", event.getClass().getSimpleName(), handler.plugin().getName(),
                        e.getCause() == null ? e : e.getCause());
                }
            }
        }
    }

    // BukkitScheduler

    @Override
    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1);
    }

    @Override
    public void runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        if (!plugin.isEnabled()) {
            // Bukkit rejects this case with IllegalPluginAccessException carrying the same
            // message, not IllegalStateException, so code that catches one type would not catch
            // the other.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        synchronized (tasks) {
            tasks.add(new Task(currentTick + Math.max(1, delayTicks), taskOrder++, plugin, task));
        }
    }

    // Server

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // The stub returns a snapshot copy, whereas Bukkit returns a live unmodifiable view of the
        // online players that changes as they join and leave.
        return List.copyOf(online.values());
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return userCache.entrySet().stream()
            .filter(entry -> entry.getValue().equalsIgnoreCase(name))
            .map(entry -> (OfflinePlayer) new Offline(entry.getKey(), entry.getValue(), true))
            .findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        // hasPlayedBefore here follows the user cache, so it is true for anyone who has ever
        // joined this folder. Bukkit decides it from whether saved player data exists.
        return new Offline(id, userCache.get(id), userCache.containsKey(id));
    }

    @Override
    public PlayerProfile createProfile(UUID id) {
        return new PlayerProfile(id, null, false, userCache::get);
    }

    /** A player's client as it reads what leaves the bottom of the pipeline: the markers on its locator bar. */
    private static final class ClientView {
        private final EmbeddedChannel channel;
        private final Set<UUID> markers = new LinkedHashSet<>();

        ClientView(EmbeddedChannel channel) {
            this.channel = channel;
        }

        void read() {
            channel.runPendingTasks();
            for (Object message; (message = channel.readOutbound()) != null; ) {
                accept(message);
            }
        }

        private void accept(Object message) {
            switch (message) {
                case ClientboundTrackedWaypointPacket waypoint -> waypoint.waypoint().id().left().ifPresent(id -> {
                    if (waypoint.operation() == ClientboundTrackedWaypointPacket.Operation.TRACK) {
                        markers.add(id);
                    } else if (waypoint.operation() == ClientboundTrackedWaypointPacket.Operation.UNTRACK) {
                        markers.remove(id);
                    }
                });
                case ClientboundBundlePacket bundle -> bundle.subPackets().forEach(this::accept);
                case Packet<?> packet when packet.isTerminal() -> markers.clear();
                default -> {
                }
            }
        }
    }
}
