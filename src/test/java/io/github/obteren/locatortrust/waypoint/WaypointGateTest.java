/*
 * Runs WaypointGate as a handler on a Netty EmbeddedChannel and checks which outbound waypoint
 * packets pass unchanged, are dropped or, inside bundles, are filtered. The outcome depends on the
 * play phase, TrustState, each subject's Identities kind and what was already delivered. Other
 * tests cover purge sending removals for markers no longer permitted, Identities keeping a player
 * mark, and VanillaHiding leaving hiding modifiers out of the transmit range.
 */
package io.github.obteren.locatortrust.waypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.obteren.locatortrust.TrustState;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundTrackedWaypointPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.waypoints.Waypoint;

import org.junit.jupiter.api.Test;

class WaypointGateTest {
    private final UUID viewer = new UUID(0, 1);
    private final UUID friend = new UUID(0, 2);
    private final UUID stranger = new UUID(0, 3);
    private final UUID mob = new UUID(0, 4);
    private final UUID unknown = new UUID(0, 5);
    private final TrustState trust = new TrustState();
    private final Identities identities = new Identities();
    private final List<UUID> asked = new ArrayList<>();
    private final EmbeddedChannel channel = new EmbeddedChannel();
    /**
     * The supplier always gives viewer; asked::add receives the ids the gate hands to its last
     * argument, which in the first test is only the unmarked one.
     */
    private final WaypointGate gate = new WaypointGate(() -> viewer, trust, identities, asked::add);

    WaypointGateTest() {
        // friend maps to a set holding viewer, and the tests treat that as friend letting viewer
        // see its marker: friend's track passes in play, stranger's never does.
        trust.load(Map.of(friend, Set.of(viewer)));
        identities.markPlayer(friend);
        identities.markPlayer(stranger);
        identities.markOther(mob);
        channel.pipeline().addLast("encoder", new ChannelOutboundHandlerAdapter());
        channel.pipeline().addLast("outbound_config", new ChannelOutboundHandlerAdapter());
        gate.install(channel.pipeline());
    }

    /**
     * Writes through the whole pipeline and takes the first message that reached the outbound
     * queue, or null when the gate dropped it.
     */
    private Object sent(Object packet) {
        channel.writeOutbound(packet);
        return channel.readOutbound();
    }

    private static ClientboundTrackedWaypointPacket track(UUID subject) {
        return ClientboundTrackedWaypointPacket.addWaypointPosition(subject, Waypoint.Icon.NULL, BlockPos.ZERO);
    }

    private static ClientboundTrackedWaypointPacket update(UUID subject) {
        return ClientboundTrackedWaypointPacket.updateWaypointAzimuth(subject, Waypoint.Icon.NULL, 1.0f);
    }

    /** Whether the packet left the bottom of the pipeline as it was. */
    private boolean passes(Object packet) {
        // Compared by identity, so a rebuilt or filtered copy counts as not passing.
        return sent(packet) == packet;
    }

    @Test
    void withholdsMarkersTheViewerMayNotHold() {
        assertFalse(passes(track(friend)), "before play");
        // The login packet starts the play phase; until then even a permitted track is withheld.
        assertTrue(passes(new ClientboundLoginPacket(1)));
        // An update or removal for a subject not yet delivered to the viewer is dropped.
        assertFalse(passes(update(friend)), "update before a track");
        assertFalse(passes(ClientboundTrackedWaypointPacket.removeWaypoint(friend)), "removal of nothing delivered");
        assertFalse(passes(track(stranger)));
        assertTrue(passes(track(friend)));
        assertTrue(passes(update(friend)));
        // The first removal after a delivered track passes; the repeat finds nothing delivered and
        // is dropped.
        assertTrue(passes(ClientboundTrackedWaypointPacket.removeWaypoint(friend)));
        assertFalse(passes(ClientboundTrackedWaypointPacket.removeWaypoint(friend)));
        // mob is marked other and has no trust entry, yet its marker passes.
        assertTrue(passes(track(mob)));
        // unknown has no kind, so its marker is dropped and its id goes to asked, exactly once.
        assertFalse(passes(track(unknown)));
        assertEquals(List.of(unknown), asked);
        var kept = track(friend);
        // The bundle comes back as a bundle holding only the permitted sub-packets: stranger's
        // track is cut, friend's kept.
        var bundle = (ClientboundBundlePacket) sent(new ClientboundBundlePacket(List.of(track(stranger), kept)));
        assertEquals(List.of(kept), bundle.subPackets());
        // The disconnect passes, and afterwards even friend's permitted track is withheld.
        assertTrue(passes(new ClientboundDisconnectPacket(Component.empty())));
        assertFalse(passes(track(friend)), "after the terminal packet");
    }

    @Test
    void purgeTakesBackOnlyWhatIsNoLongerPermitted() {
        sent(new ClientboundLoginPacket(1));
        sent(track(friend));
        sent(track(mob));
        // With trust unchanged, purge writes nothing and its future is done once the pending tasks
        // have run.
        var done = gate.purge();
        channel.runPendingTasks();
        assertNull(channel.readOutbound());
        assertTrue(done.isDone());
        // Withdrawing friend's grant makes the next purge untrack friend and nothing else; mob's
        // marker stays.
        trust.remove(friend, viewer);
        done = gate.purge();
        channel.runPendingTasks();
        var removal = (ClientboundTrackedWaypointPacket) channel.readOutbound();
        assertEquals(ClientboundTrackedWaypointPacket.Operation.UNTRACK, removal.operation());
        assertEquals(friend, removal.waypoint().id().left().orElseThrow());
        assertNull(channel.readOutbound());
        assertTrue(done.isDone());
    }

    @Test
    void aPlayerMarkIsNeverUndone() {
        var ids = new Identities();
        // markPlayer gives false for an id with no earlier mark, and true below for one first
        // marked other.
        assertFalse(ids.markPlayer(friend));
        ids.markOther(friend);
        ids.forgetOther(friend);
        assertEquals(Identities.Kind.PLAYER, ids.kindOf(friend));
        ids.markOther(mob);
        assertTrue(ids.markPlayer(mob));
        ids.markOther(unknown);
        ids.forgetOther(unknown);
        assertNull(ids.kindOf(unknown));
    }

    @Test
    void transmitRangeLeavesOutOnlyTheHidingModifiers() {
        var attributes = new AttributeMap(Player.createAttributes().build());
        attributes.getInstance(Attributes.WAYPOINT_TRANSMIT_RANGE).setBaseValue(60);
        boolean[] preserved = {false};
        // manage runs before any modifier is added, so what it sets up must cover modifiers added
        // later.
        new VanillaHiding(() -> preserved[0]).manage(attributes);
        var range = attributes.getInstance(Attributes.WAYPOINT_TRANSMIT_RANGE);
        for (String hiding : List.of("waypoint_transmit_range_crouch", "effect.waypoint_transmit_range_hide")) {
            range.addTransientModifier(new AttributeModifier(Identifier.withDefaultNamespace(hiding), -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        range.addTransientModifier(Waypoint.WAYPOINT_TRANSMIT_RANGE_HIDE_MODIFIER);
        var boost = new AttributeModifier(Identifier.withDefaultNamespace("boost"), 0.5, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        range.addTransientModifier(boost);
        // With the supplier false the hiding modifiers are left out: 60 plus 60 × 0.5 from the
        // boost gives 90.
        assertEquals(90.0, range.getValue());
        preserved[0] = true;
        // With it true they count: each -1 ADD_MULTIPLIED_TOTAL multiplies by 1 + (-1) = 0, so the
        // range is 0.
        assertEquals(0.0, range.getValue());
        preserved[0] = false;
        range.removeModifier(boost.id());
        assertEquals(60.0, range.getValue());
        // The range instance is still among those the map reports as needing an update.
        assertTrue(attributes.getAttributesToUpdate().contains(range));
    }
}
