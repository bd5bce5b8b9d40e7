/*
 * Checks, each time PaperWaypoints is constructed, that this server build works with the gate. It
 * builds a throwaway pipeline with the server's serialization, its packet handler and a
 * WaypointGate for a fixed viewer. It then sends one marker each for a trusted and an untrusted
 * subject, throwing IllegalStateException if the wrong one gets through or the filter is out of
 * place. It ends by exercising VanillaHiding on a fresh player attribute map.
 */
package io.github.obteren.locatortrust.waypoint;

import io.github.obteren.locatortrust.TrustState;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundTrackedWaypointPacket;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.waypoints.Waypoint;

/**
 * Checks that this server build works with the gate: in a pipeline set up like the server's,
 * a trusted marker gets through and an untrusted one does not.
 */
final class SelfTest {
    private SelfTest() {}

    static void run(RegistryAccess registries) {
        // Fixed, distinct UUIDs; only their roles matter to the checks below.
        UUID viewer = new UUID(0, 1);
        UUID friend = new UUID(0, 2);
        UUID stranger = new UUID(0, 3);

        TrustState trust = new TrustState();
        // One entry, friend mapped to a set holding viewer; the checks rely on this letting
        // friend's marker reach viewer while stranger's is stopped.
        trust.load(Map.of(friend, Set.of(viewer)));

        Identities identities = new Identities();
        // Both subjects are marked PLAYER up front, so the gate judges them by trust rather than
        // asking for classification; the classifier passed below does nothing.
        identities.markPlayer(friend);
        identities.markPlayer(stranger);

        // An EmbeddedChannel runs the pipeline on the calling thread, so a written packet is
        // either queued outbound or dropped by the time the write returns.
        EmbeddedChannel channel = new EmbeddedChannel();
        try {
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            Connection.configureSerialization(channel.pipeline(), PacketFlow.SERVERBOUND, false, null);
            connection.configurePacketHandler(channel.pipeline());
            connection.channel = channel;

            WaypointGate gate = new WaypointGate(() -> viewer, trust, identities, uuid -> {});
            gate.install(channel.pipeline());
            // Binds the real game protocol with the server's registries.
            connection.setupOutboundProtocol(GameProtocols.CLIENTBOUND_TEMPLATE.bind(
                RegistryFriendlyByteBuf.decorator(registries)));
            gate.enterPlay();

            require(WaypointGate.protects(channel.pipeline()), "the packet filter is out of place");
            require(!reachesClient(channel, stranger), "an untrusted marker was not stopped");
            require(reachesClient(channel, friend), "a trusted marker was stopped");
        } finally {
            // Releases the channel and any queued buffers even when a check throws.
            channel.finishAndReleaseAll();
        }

        // Construction itself refuses to load when attributes have changed.
        new VanillaHiding(() -> false).manage(
            new AttributeMap(Player.createAttributes().build()));
    }

    /** Sends one waypoint update for the subject and reports whether anything left the pipeline. */
    private static boolean reachesClient(EmbeddedChannel channel, UUID subject) {
        channel.writeOutbound(ClientboundTrackedWaypointPacket.addWaypointPosition(
            subject, Waypoint.Icon.NULL, BlockPos.ZERO));
        // Returns true and frees the queue when anything reached it; a packet the gate dropped
        // leaves the queue empty and gives false.
        return channel.releaseOutbound();
    }

    private static void require(boolean condition, String problem) {
        if (!condition) {
            throw new IllegalStateException("This Paper build is not compatible: " + problem);
        }
    }
}
