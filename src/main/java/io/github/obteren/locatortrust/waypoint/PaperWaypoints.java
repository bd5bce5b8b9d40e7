/*
 * Wires the waypoint gate into every new Netty connection and keeps its decisions current. start
 * registers this listener and a channel initializer that installs a WaypointGate, closing any
 * channel that fails. When a gate meets an unknown subject UUID it calls requestClassification,
 * which schedules classify on the main thread, with the resolving set deduplicating requests.
 * classify records the subject as PLAYER or OTHER in the Identities shared by every gate. Turning
 * an OTHER into a PLAYER purges every viewer's bar, while purge and show let callers clear or
 * resend markers.
 */
package io.github.obteren.locatortrust.waypoint;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import io.github.obteren.locatortrust.TrustState;
import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.papermc.paper.network.ChannelInitializeListenerHolder;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerHideEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;

/**
 * The locator-bar gate and its lifetime. All handler compatibility detail lives in
 * {@link WaypointGate}. This class decides which live subject each viewer may see and keeps
 * that decision current.
 */
public final class PaperWaypoints implements Listener {
    private final Plugin plugin;
    private final TrustState trust;
    private final VanillaHiding vanillaHiding;
    private final Identities identities = new Identities();
    /**
     * UUIDs with a classification task already queued. An ID is added before scheduling and
     * removed when the task starts, so many connections asking about the same UUID queue at most
     * one pending task for it.
     */
    private final Set<UUID> resolving = ConcurrentHashMap.newKeySet();
    /**
     * Set the first time onJoin finds unfiltered handlers, so that warning is logged at most once
     * per instance.
     */
    private boolean warnedAboutHandlers;

    public PaperWaypoints(Plugin plugin, TrustState trust, BooleanSupplier preserveVanillaHiding) {
        this.plugin = plugin;
        this.trust = trust;
        this.vanillaHiding = new VanillaHiding(preserveVanillaHiding);
        // Refuses to construct on a server build whose pipeline the gate cannot protect.
        SelfTest.run(MinecraftServer.getServer().registryAccess());
    }

    public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // A connection that cannot be gated is closed rather than left unfiltered.
        ChannelInitializeListenerHolder.addListener(Key.key("locatortrust", "gate"), channel -> {
            try {
                gate(channel);
            } catch (RuntimeException | LinkageError e) {
                plugin.getSLF4JLogger().error("Closing a connection that could not be gated", e);
                channel.close();
            }
        });
    }

    /** Installs the gate on a new connection; its viewer is known once the connection is in play. */
    private void gate(Channel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        Connection connection = (Connection) pipeline.get("packet_handler");
        // The supplier checks the listener on each call, so it gives null while the listener is
        // not a ServerGamePacketListenerImpl and the player's UUID once it is.
        Supplier<UUID> viewer = () -> connection.getPacketListener() instanceof ServerGamePacketListenerImpl game
                ? game.player.getUUID()
                : null;
        // The shared identities instance is the one classify fills in, so every gate sees each
        // classification as soon as it is made.
        new WaypointGate(viewer, trust, identities, this::requestClassification).install(pipeline);
    }

    /** Rebuilds the subject's waypoint connections so viewers are sent its marker again. */
    public void show(Player subject) {
        remakeConnections(((CraftPlayer) subject).getHandle());
    }

    private static void remakeConnections(LivingEntity subject) {
        // Only living entities that transmit a waypoint and belong to a server level have
        // connections to rebuild; anything else is left as is.
        if (subject.isTransmittingWaypoint() && subject.level() instanceof ServerLevel level) {
            level.getWaypointManager().remakeConnections(subject);
        }
    }

    /**
     * Makes the locator bar truthful for a viewer; the returned future completes once their client agrees.
     * A connection without a gate is closed instead.
     */
    public CompletableFuture<Void> purge(Player viewer) {
        Channel channel = channel(viewer);
        WaypointGate gate = channel.pipeline().get(WaypointGate.class);
        if (gate != null) {
            return gate.purge();
        }
        // Without a gate, the future completes when the close finishes, whether or not it
        // succeeded, because the listener ignores the close result.
        CompletableFuture<Void> closed = new CompletableFuture<>();
        channel.close().addListener(future -> closed.complete(null));
        return closed;
    }

    public void purgeAll() {
        // The futures from each purge are discarded, so this gives no signal of when clients have
        // caught up.
        Bukkit.getOnlinePlayers().forEach(this::purge);
    }

    public void refreshVanillaHiding() {
        // Replaces the transmit range instance, or marks it dirty if already replaced, for each
        // online player, so a changed preserve setting takes effect.
        Bukkit.getOnlinePlayers().forEach(player -> vanillaHiding.manage(((CraftPlayer) player).getHandle()));
    }

    private static Channel channel(Player player) {
        return ((CraftPlayer) player).getHandle().connection.connection.channel;
    }

    private void requestClassification(UUID id) {
        // Skipped when the plugin is disabled, since its scheduler would refuse the task, or when
        // the UUID is already queued.
        if (!plugin.isEnabled() || !resolving.add(id)) {
            return;
        }
        try {
            Bukkit.getScheduler().runTask(plugin, () -> classify(id));
        } catch (RuntimeException e) {
            // Releases the claim so a later request for this UUID can try again.
            resolving.remove(id);
        }
    }

    private void classify(UUID id) {
        // Cleared first, so a request that arrives while this runs queues a fresh check instead of
        // being lost.
        resolving.remove(id);
        LivingEntity entity = null;
        // A UUID counts as a player if one is online, has played before, or is found as a
        // ServerPlayer in any level; otherwise the last living entity with that ID across the
        // levels is kept.
        boolean player = Bukkit.getPlayer(id) != null || Bukkit.getOfflinePlayer(id).hasPlayedBefore();
        for (ServerLevel level : MinecraftServer.getServer().getAllLevels()) {
            Entity candidate = level.getEntity(id);
            player |= candidate instanceof ServerPlayer;
            if (candidate instanceof LivingEntity living) {
                entity = living;
            }
        }
        // For example, a mob found in one level with no player record becomes OTHER; a UUID found
        // nowhere stays unclassified, so a gate may request it again later.
        if (player) {
            markPlayer(id);
        } else if (entity != null) {
            identities.markOther(id);
            // Rechecked because markOther never overwrites: a UUID already marked PLAYER keeps
            // that mark and its connections are not rebuilt here.
            if (identities.kindOf(id) == Identities.Kind.OTHER) {
                remakeConnections(entity);
            }
        }
    }

    private void markPlayer(UUID id) {
        // markPlayer returns false for a first mark or a repeat PLAYER mark, so only an OTHER
        // becoming a PLAYER triggers the purge.
        if (identities.markPlayer(id)) {
            // The subject is now under trust management. Markers viewers were given while it
            // counted as another entity are no longer theirs.
            purgeAll();
        }
    }

    /**
     * LOWEST runs this before other listeners of the event, so the player is already marked and
     * its range instance managed when they react.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    void onEntityAdd(EntityAddToWorldEvent event) {
        if (event.getEntity() instanceof Player player) {
            markPlayer(player.getUniqueId());
            vanillaHiding.manage(((CraftPlayer) player).getHandle());
        }
    }

    @EventHandler
    void onEntityRemove(EntityRemoveFromWorldEvent event) {
        // Only OTHER entries are dropped; a PLAYER mark survives the entity leaving the world.
        identities.forgetOther(event.getEntity().getUniqueId());
    }

    @EventHandler
    void onHide(PlayerHideEntityEvent event) {
        if (event.getEntity() instanceof Player hidden) {
            // The hidden player's waypoint connections are rebuilt at once, so what viewers are
            // sent keeps going through the gate's trust check.
            show(hidden);
        }
    }

    /**
     * MONITOR runs after every other listener, so the pipeline is inspected after other join
     * handlers have had their chance to change it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        ChannelPipeline pipeline = channel(player).pipeline();
        // A player already disconnected by an earlier listener is skipped, with no kick or
        // warning.
        if (!player.isConnected()) {
            return;
        }
        if (!WaypointGate.protects(pipeline)) {
            plugin.getSLF4JLogger().error(
                "Kicking {}: another plugin has displaced LocatorBar Reimagined's packet filter. Network handlers: {}",
                player.getName(), pipeline.names());
            // Kicked rather than warned, because a displaced filter could let untrusted markers
            // reach this client.
            player.kick(Component.text("Locator privacy could not be guaranteed."));
            return;
        }
        List<String> unfiltered = WaypointGate.unfilteredHandlers(pipeline);
        // For example, if two handlers are unfiltered on the first such join, one warning names
        // both; later joins stay silent even if their lists differ.
        if (!unfiltered.isEmpty() && !warnedAboutHandlers) {
            warnedAboutHandlers = true;
            plugin.getSLF4JLogger().warn(
                "Packets that these network handlers create are not filtered: {}. " +
                    "This only matters if the plugin that added them sends player locator markers itself.",
                unfiltered);
        }
    }
}
