/*
 * Builds the /locator Brigadier tree and carries out each subcommand for the sending player. Each
 * literal goes through subcommand, which hides it unless the sender holds locatortrust.<name>.
 * Player-only actions go through runAsPlayer, and the name arguments draw completions from
 * PlayerDirectory via suggest. A change to trust (add, remove or clear) is first checked against
 * TrustService, then put to a confirmation dialog through confirm, which rechecks permission,
 * applies the change asynchronously and reports the Outcome. Settings are read through the
 * supplier on every use, so a reload takes effect on the next message or limit check.
 */
package io.github.obteren.locatortrust;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The {@code /locator} command tree.
 *
 * <p>Every subcommand is filtered by its own permission twice: {@code requires} keeps it out of
 * the tree a player sees, and the command still checks before it changes anything.
 */
final class LocatorTrustCommand {

    /**
     * Viewers shown per page of /locator list; also the step used for the page count and the skip
     * offset.
     */
    private static final int PAGE_SIZE = 10;

    /** At most this many names are suggested at once. */
    private static final int MAX_SUGGESTIONS = 100;

    /**
     * Order in which help lists the subcommands; each entry is also the permission suffix checked
     * for its line.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "add", "remove", "list", "clear", "help", "version", "reload");

    private final TrustService trust;
    private final PlayerDirectory directory;
    private final KnownPlayers knownPlayers;
    private final ConfirmationDialogs dialogs;
    /**
     * Read afresh by limit() and messages() on every call, so Settings swapped by a reload are
     * seen without rebuilding the tree.
     */
    private final Supplier<Settings> settings;
    /**
     * Receives the sender of /locator reload; in this class only the literal's requires filter
     * stands before it.
     */
    private final Consumer<CommandSender> reload;
    private final String version;
    private final String minecraft;

    LocatorTrustCommand(
        TrustService trust,
        PlayerDirectory directory,
        KnownPlayers knownPlayers,
        ConfirmationDialogs dialogs,
        Supplier<Settings> settings,
        Consumer<CommandSender> reload,
        String version,
        String minecraft
    ) {
        this.trust = trust;
        this.directory = directory;
        this.knownPlayers = knownPlayers;
        this.dialogs = dialogs;
        this.settings = settings;
        this.reload = reload;
        this.version = version;
        this.minecraft = minecraft;
    }

    /**
     * Bare /locator shows help. add and remove take a greedy player name. list takes an optional
     * page of at least 1, so the parser rejects page 0 before list runs, and an omitted page means
     * page 1.
     */
    LiteralCommandNode<CommandSourceStack> build() {
        return Commands.literal("locator")
            .executes(run(this::help))
            .then(subcommand("add")
                .then(playerName(this::add, this::suggestUntrusted)))
            .then(subcommand("remove")
                .then(playerName(this::remove, this::suggestTrusted)))
            .then(subcommand("list")
                .executes(runAsPlayer((player, context) -> list(player, 1)))
                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                    .executes(runAsPlayer((player, context) -> list(player, IntegerArgumentType.getInteger(context, "page"))))))
            .then(subcommand("clear")
                .executes(runAsPlayer((player, context) -> clear(player))))
            .then(subcommand("help")
                .executes(run(this::help)))
            .then(subcommand("version")
                .executes(run(this::version)))
            .then(subcommand("reload")
                .executes(run(reload)))
            .build();
    }

    /** A subcommand the sender may see in the completions and reach by typing it. */
    private static LiteralArgumentBuilder<CommandSourceStack> subcommand(String name) {
        // Brigadier consults requires both for completions and for parsing, so a sender without
        // locatortrust.<name> neither sees the literal nor can run it.
        return Commands.literal(name).requires(source -> isAllowed(source.getSender(), name));
    }

    private static boolean isAllowed(CommandSender sender, String subcommand) {
        return sender.hasPermission("locatortrust." + subcommand);
    }

    /**
     * Always returns SINGLE_SUCCESS; outcomes reach the sender as messages, not as a result code.
     */
    private static Command<CommandSourceStack> run(Consumer<CommandSender> action) {
        return context -> {
            action.accept(context.getSource().getSender());
            return Command.SINGLE_SUCCESS;
        };
    }

    private Command<CommandSourceStack> runAsPlayer(
        BiConsumer<Player, CommandContext<CommandSourceStack>> action
    ) {
        return context -> {
            // Console and other non-player senders get players-only instead, because every action
            // here works on the sender's own trust list.
            if (context.getSource().getSender() instanceof Player player) {
                action.accept(player, context);
            } else {
                send(context.getSource().getSender(), "players-only");
            }
            return Command.SINGLE_SUCCESS;
        };
    }

    /** A player's name, taken as a greedy string so it may contain spaces. */
    private RequiredArgumentBuilder<CommandSourceStack, String> playerName(
        BiConsumer<Player, String> action,
        BiFunction<Player, String, Stream<UUID>> suggested
    ) {
        // A greedy string consumes the rest of the input, so this argument has to be the last one
        // in its branch.
        return Commands.argument("player", StringArgumentType.greedyString())
            .suggests(suggest(suggested))
            .executes(runAsPlayer((player, context) -> action.accept(player, StringArgumentType.getString(context, "player"))));
    }

    private SuggestionProvider<CommandSourceStack> suggest(
        BiFunction<Player, String, Stream<UUID>> suggested
    ) {
        return (context, builder) -> {
            if (context.getSource().getSender() instanceof Player player) {
                // The typed text arrives lower-cased, and each display name is lower-cased with
                // Locale.ROOT below, so typing st matches Steve.
                String typed = builder.getRemainingLowerCase();
                // Candidates are mapped to display names and filtered by prefix again here,
                // because suggestTrusted returns every viewer whatever was typed. At most
                // MAX_SUGGESTIONS names are offered.
                suggested.apply(player, typed)
                    .map(directory::displayName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(typed))
                    .limit(MAX_SUGGESTIONS)
                    .forEach(builder::suggest);
            }
            // Non-player senders get an empty set of suggestions.
            return builder.buildFuture();
        };
    }

    /**
     * Remembered players whose names start with the typed text, minus the owner and anyone already
     * trusted, since add turns both away.
     */
    private Stream<UUID> suggestUntrusted(Player player, String typed) {
        Set<UUID> trusted = trust.viewersOf(player.getUniqueId());
        return directory.startingWith(typed)
            .filter(id -> !id.equals(player.getUniqueId()) && !trusted.contains(id));
    }

    private Stream<UUID> suggestTrusted(Player player, String typed) {
        // The typed text is unused here; suggest does the prefix filtering on display names.
        return trust.viewersOf(player.getUniqueId()).stream();
    }

    /**
     * Resolves the name through KnownPlayers, then rejects self, an already trusted viewer or a
     * full list before any dialog opens. The deferred trust.add call reads limit() again, so the
     * limit in force when the player confirms is the one applied.
     */
    private void add(Player player, String name) {
        UUID owner = player.getUniqueId();
        if (!requireTrust(player)) {
            return;
        }
        Optional<UUID> found = knownPlayers.find(name);
        if (found.isEmpty()) {
            send(player, "unknown-player", Messages.value("player", name));
            return;
        }
        UUID viewer = found.get();
        TagResolver viewerName = Messages.value("player", directory.displayName(viewer));
        if (viewer.equals(owner)) {
            send(player, "add.self");
        } else if (trust.viewersOf(owner).contains(viewer)) {
            send(player, "add.unchanged", viewerName);
        } else if (TrustService.isFull(trust.viewersOf(owner).size(), limit())) {
            send(player, "add.limit", Messages.value("limit", limit()));
        } else {
            // found becomes the dialog's target; the viewer is told only once the change reports
            // DONE.
            confirm(player, "add", found, viewerName,
                () -> trust.add(owner, viewer, limit()),
                () -> notifyViewer(player, viewer));
        }
    }

    private void notifyViewer(Player owner, UUID viewer) {
        Player online = Bukkit.getPlayer(viewer);
        // Bukkit.getPlayer returns null for an offline viewer, and then no notice is sent.
        if (online != null) {
            send(online, "add.notify", Messages.value("player", owner.getName()));
        }
    }

    private void remove(Player player, String name) {
        UUID owner = player.getUniqueId();
        if (!requireTrust(player)) {
            return;
        }
        // Only the owner's own viewers are searched, comparing display names case-insensitively,
        // so a viewer with no remembered name is matched by typing their UUID string.
        Optional<UUID> viewer = trust.viewersOf(owner).stream()
            .filter(id -> directory.displayName(id).equalsIgnoreCase(name))
            .findAny();
        if (viewer.isEmpty()) {
            // A name not on the list is reported as unchanged, not as unknown.
            send(player, "remove.unchanged", Messages.value("player", name));
            return;
        }
        confirm(player, "remove", viewer, Messages.value("player", directory.displayName(viewer.get())),
            () -> trust.remove(owner, viewer.get()),
            () -> { });
    }

    private void clear(Player player) {
        UUID owner = player.getUniqueId();
        if (!requireTrust(player)) {
            return;
        }
        // An empty list stops here, so no dialog asks to clear nothing; the count feeds both the
        // dialog and the reply.
        int count = trust.viewersOf(owner).size();
        if (count == 0) {
            send(player, "clear.unchanged");
            return;
        }
        confirm(player, "clear", Optional.empty(), Messages.value("count", count),
            () -> trust.clear(owner),
            () -> { });
    }

    private void confirm(
        Player player,
        String action,
        Optional<UUID> target,
        TagResolver details,
        Supplier<CompletableFuture<TrustService.Outcome>> change,
        Runnable onDone
    ) {
        // The callback gets the confirming player as confirmed, and every check and reply below
        // uses that player.
        dialogs.ask(player, action, target, details, confirmed -> {
            /*
             * Permissions may have changed while the dialog was open, so they are checked
             * again before anything changes.
             */
            if (!isAllowed(confirmed, action)) {
                send(confirmed, "no-permission");
                return;
            }
            // change is invoked only inside this callback. The reply and onDone run when the
            // returned future completes.
            change.get().thenAccept(outcome -> {
                report(confirmed, action, outcome, details);
                if (outcome == TrustService.Outcome.DONE) {
                    onDone.run();
                }
            });
        });
    }

    private void report(Player player, String action, TrustService.Outcome outcome, TagResolver details) {
        // Action-specific outcomes become keys such as add.done or remove.unchanged; BUSY,
        // UNAVAILABLE and FAILED share one key across actions. The switch expression has no
        // default, so an unmapped new Outcome constant fails to compile.
        String message = switch (outcome) {
            case DONE -> action + ".done";
            case UNCHANGED -> action + ".unchanged";
            case LIMIT_REACHED -> action + ".limit";
            case BUSY -> "busy";
            case UNAVAILABLE -> "unavailable";
            case FAILED -> "failed";
        };
        // limit is always supplied, so add.limit can show it even though details carry only the
        // player or the count.
        send(player, message, details, Messages.value("limit", limit()));
    }

    private void list(Player player, int requestedPage) {
        if (!requireTrust(player)) {
            return;
        }
        // Pairs each display name with its UUID so that the sorted entries can still be checked
        // for being online.
        record Entry(String name, UUID id) {}
        // Sorted case-insensitively by display name; UUID fallbacks sort among the names by their
        // string form.
        List<Entry> entries = trust.viewersOf(player.getUniqueId()).stream()
            .map(id -> new Entry(directory.displayName(id), id))
            .sorted((a, b) -> a.name().compareToIgnoreCase(b.name()))
            .toList();
        if (entries.isEmpty()) {
            send(player, "list.empty");
            return;
        }
        // A limit of -1 is shown as the plain text of list.unlimited instead of the number.
        Object limit = limit() == TrustService.UNLIMITED
            ? messages().plain("list.unlimited")
            : limit();
        send(player, "list.header",
            Messages.value("used", entries.size()),
            Messages.value("limit", limit));

        // With 23 viewers, ceilDiv(23, 10) = 3 pages; a request for page 5 is clamped to 3, skips
        // 20 entries and shows the last 3.
        int pages = Math.ceilDiv(entries.size(), PAGE_SIZE);
        int page = Math.min(requestedPage, pages);
        entries.stream()
            .skip((page - 1) * PAGE_SIZE)
            .limit(PAGE_SIZE)
            .forEach(entry -> {
                // The check takes the viewing player as well as the entry, so an entry counts as
                // online only if visiblyOnline returns a value for this viewer.
                boolean visible = KnownPlayers.visiblyOnline(player, entry.id()).isPresent();
                send(player, visible ? "list.online" : "list.offline",
                    Messages.value("player", entry.name()));
            });
        // The footer appears only when there is more than one page.
        if (pages > 1) {
            send(player, "list.footer", Messages.value("page", page), Messages.value("pages", pages));
        }
    }

    private void help(CommandSender sender) {
        // Checked here because bare /locator runs help without passing the help literal's
        // requires.
        if (!isAllowed(sender, "help")) {
            send(sender, "no-permission");
            return;
        }
        send(sender, "help.header");
        // Only subcommands the sender may use are listed, each with its usage and the plain text
        // of help.<name>.
        for (String name : SUBCOMMANDS) {
            if (isAllowed(sender, name)) {
                String usage = switch (name) {
                    case "add", "remove" -> " <player>";
                    case "list" -> " [page]";
                    default -> "";
                };
                send(sender, "help.line",
                    Messages.value("command", "/locator " + name + usage),
                    Messages.value("description", messages().plain("help." + name)));
            }
        }
    }

    private void version(CommandSender sender) {
        send(sender, "version",
            Messages.value("version", version),
            Messages.value("short-version", shortened(version)),
            Messages.value("minecraft", minecraft));
    }

    /** {@code 1.4.0} reads as {@code 1.4}. Anything else is shown exactly as written. */
    static String shortened(String version) {
        return version.replaceFirst("^(\\d+\\.\\d+)\\.0$", "$1");
    }

    /**
     * Tells the player unavailable when the trust store cannot be used; callers stop on false.
     */
    private boolean requireTrust(Player player) {
        if (!trust.isAvailable()) {
            send(player, "unavailable");
        }
        return trust.isAvailable();
    }

    /**
     * At least 1, or -1 for no limit, as Settings enforces.
     */
    private int limit() {
        return settings.get().trustLimit();
    }

    private Messages messages() {
        return settings.get().messages();
    }

    private void send(CommandSender to, String message, TagResolver... placeholders) {
        // Every message goes through Messages.get, which throws for an unknown key.
        to.sendMessage(messages().get(message, placeholders));
    }
}
