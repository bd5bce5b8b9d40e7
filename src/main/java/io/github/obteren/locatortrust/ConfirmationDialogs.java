/*
 * Shows a Paper confirmation dialog to a player and runs a stored action only when that same
 * player clicks confirm in time. ask records the action in a Confirmations table keyed by the
 * asker's UUID and gets a random token back. It then builds a dialog whose confirm and cancel
 * buttons both carry that token. A click goes through answer, which consumes the token and then
 * runs the action, reports cancellation or reports expiry. The table holds one request per player,
 * so a newer ask makes any earlier dialog's buttons report expired, and onQuit drops the request
 * on disconnect.
 */
package io.github.obteren.locatortrust;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.ResolvableProfile;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Opens Minecraft dialogs that ask players to confirm an action.
 *
 * <p>A pending confirmation expires after thirty seconds and is cancelled when the player disconnects.</p>
 */
final class ConfirmationDialogs implements Listener {

    /** How long a confirmation and its buttons stay answerable. */

    private static final Duration LIFETIME = Duration.ofSeconds(30);

    /** Width of the name and online status text shown beside the target's head. */

    private static final int NAME_WIDTH = 120;

    /**
     * Resolved on every use rather than kept, so after a settings reload the next dialog and every
     * later reply use the reloaded message text.
     */
    private final Supplier<Messages> messages;

    /**
     * Keyed by the asking player's UUID and timed with System.nanoTime, so expiry follows elapsed
     * time rather than the wall clock; its LIFETIME matches the buttons' own callback lifetime.
     */
    private final Confirmations<Consumer<Player>> pending = new Confirmations<>(LIFETIME, System::nanoTime);

    ConfirmationDialogs(final Supplier<Messages> messages) {
        this.messages = messages;
    }

    /**
     * Runs the supplied action only after the viewer confirms it before the thirty-second deadline.
     */

    void ask(final Player player, final String action, final Optional<UUID> target,
            final TagResolver details, final Consumer<Player> onConfirm) {
        // Beginning before the dialog is shown means the token is already in the table when a
        // click can arrive; it also replaces any older request for this player.
        final UUID token = this.pending.begin(player.getUniqueId(), onConfirm);
        player.showDialog(this.dialog(this.body(player, action, target, details), token));
    }

    /**
     * Removes an unresolved request when the player disconnects, preventing stale callbacks.
     *
     * @param event Bukkit event that provides the quitting player
     */

    @EventHandler
    void onQuit(final PlayerQuitEvent event) {
        // Expiry is only checked when a click consumes an entry, so without this a departed
        // player's entry would stay in the table until that player is asked again.
        this.pending.cancel(event.getPlayer().getUniqueId());
    }

    /**
     * Builds the action heading, the optional target player, and the action description that appear in the dialog.
     */

    private List<DialogBody> body(final Player player, final String action, final Optional<UUID> target,
            final TagResolver details) {
        final var body = new ArrayList<DialogBody>();
        // The heading and description keys both derive from action, for example an action named
        // share reads dialog.share-heading here and dialog.share below, so every action needs both
        // message keys.
        body.add(DialogBody.plainMessage(this.messages.get().get("dialog." + action + "-heading")));
        target.ifPresent(id -> {
            // The player's live online state is sampled here, when the
            // dialog is composed, rather than shown live afterwards.
            final var online = KnownPlayers.visiblyOnline(player, id);
            // The same details resolver fills this name line and the closing description, so the
            // caller supplies the target's placeholders once for both.
            final var name = this.messages.get().get("dialog.player", details);
            final var status = this.messages.get().get(online.isPresent() ? "dialog.online" : "dialog.offline");
            // The head is shown with decorations and tooltip turned off, and the name and status
            // text are wrapped at NAME_WIDTH beside it.
            body.add(DialogBody.item(head(id, online))
                    .description(DialogBody.plainMessage(Component.textOfChildren(name, Component.newline(), status),
                            NAME_WIDTH))
                    .showDecorations(false).showTooltip(false).build());
        });
        body.add(DialogBody.plainMessage(this.messages.get().get("dialog." + action, details)));
        return body;
    }

    /**
     * Returns the target player's live head when they are visible, or their cached profile otherwise.
     */

    private static ItemStack head(final UUID id, final Optional<Player> online) {
        // A visible online target supplies its current profile; otherwise a fresh profile is built
        // from the UUID, its properties are cleared, and it is filled only from the server's
        // profile cache, which may leave it without textures.
        final var profile = online.map(Player::getPlayerProfile).orElseGet(() -> {
            final var remembered = Bukkit.createProfile(id);
            remembered.clearProperties();
            remembered.completeFromCache();
            return remembered;
        });
        final var head = ItemStack.of(Material.PLAYER_HEAD);
        if (profile.hasTextures()) {
            // A profile with textures renders the target's own skin;
            // without its textures the head is an unhelpful blank.
            head.setData(DataComponentTypes.PROFILE, ResolvableProfile.resolvableProfile(profile));
        }
        return head;
    }

    /**
     * Assembles the one-shot dialog buttons and binds each confirmation token to the pending action or cancellation.
     */

    private Dialog dialog(final List<DialogBody> body, final UUID token) {
        // Both buttons consume the same token, so whichever is clicked first retires the request
        // and the other reports expired; only confirm runs the stored action, with the clicking
        // player as its argument.
        final var confirm = this.button("dialog.confirm", token, (player, action) -> action.accept(player));
        final var cancel = this.button("dialog.cancel", token,
                (player, _) -> player.sendMessage(this.messages.get().get("cancelled")));
        return Dialog.create(
                factory -> factory.empty().base(DialogBase.builder(this.messages.get().get("dialog.title"))
                        .body(body)
                        .build())
                        .type(DialogType.confirmation(confirm, cancel)));
    }

    /**
     * Creates one custom click action button that may be used only once within the token lifetime.
     */

    private ActionButton button(final String label, final UUID token,
            final BiConsumer<Player, Consumer<Player>> onClick) {
        // uses(1) and LIFETIME limit the click callback itself, while answer checks the
        // server-side table, and only that table check rejects a token that a newer ask has
        // superseded.
        return ActionButton.builder(this.messages.get().get(label))
                .action(DialogAction.customClick((_, audience) -> {
                    // Only a player can answer a confirmation.
                    if (audience instanceof Player player) {
                        this.answer(player, token, onClick);
                    }
                }, ClickCallback.Options.builder().uses(1).lifetime(LIFETIME).build()))
                .build();
    }

    /**
     * Consumes a response token, runs the matching decision branch, and reports an expired dialog instead of guessing.
     */

    private void answer(final Player player, final UUID token, final BiConsumer<Player, Consumer<Player>> onClick) {
        // The lookup uses the clicking player's UUID, so a token from another player's dialog
        // never matches this player's entry.
        final var action = this.pending.consume(player.getUniqueId(), token);
        if (action.isPresent()) {
            onClick.accept(player, action.get());
        } else {
            // The confirmation expired or was replaced by a newer one.
            player.sendMessage(this.messages.get().get("expired"));
        }
    }
}
