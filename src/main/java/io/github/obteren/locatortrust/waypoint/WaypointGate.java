/*
 * Filters outbound Minecraft packets on a Netty channel so that a viewer gets tracked waypoints
 * only for subjects that the viewer supplier, Identities and TrustState allow. write passes each
 * message to filter, which sorts it by type: waypoint packets, and waypoints inside bundles, go
 * through mayDeliver; a login packet starts a play session and a terminal packet ends it.
 * mayDeliver records each subject it lets through in delivered, so a later purge can send removals
 * for subjects that have since lost permission. A packet that cannot be checked is dropped, and a
 * failed purge closes the connection. The type switch is linked on first use through
 * SwitchBootstraps and cached in Linkage.
 */
package io.github.obteren.locatortrust.waypoint;

import io.github.obteren.locatortrust.TrustState;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.runtime.SwitchBootstraps;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundTrackedWaypointPacket;
import net.minecraft.world.waypoints.Waypoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Outbound handler that withholds tracked waypoint packets for subjects the viewer may not see.
 */
final class WaypointGate extends ChannelOutboundHandlerAdapter {

    /**
     * Pipeline name of the gate; install, protects and unfilteredHandlers all look the gate up by
     * it.
     */
    static final String NAME = "locatortrust_gate";

    private static final Logger LOGGER = LoggerFactory.getLogger("LocatorBar Reimagined");
    /**
     * Only the operation of a throwaway packet is kept. mayDeliver compares operations by
     * identity, so this relies on each packet factory returning a shared operation instance.
     */
    private static final Object REMOVE =
            ClientboundTrackedWaypointPacket.removeWaypoint(new UUID(0, 0)).operation();
    private static final Object UPDATE =
            ClientboundTrackedWaypointPacket.updateWaypointAzimuth(new UUID(0, 0), Waypoint.Icon.NULL, 0.0f)
                    .operation();

    /**
     * Read on every permission check and may yield null, in which case nothing is permitted.
     */
    private final Supplier<UUID> viewer;
    private final TrustState trust;
    private final Identities identities;
    /**
     * Called with a subject each time Identities has no kind for it, so the same subject can be
     * reported many times.
     */
    private final Consumer<UUID> unknown;
    /**
     * Subjects whose waypoint was forwarded in the current play session. Only removals for these
     * are forwarded, and purge walks this set. It and playing are touched by write and purgeInto,
     * which both run on the channel's event loop.
     */
    private final Set<UUID> delivered = new HashSet<>();
    private boolean playing;
    /**
     * Set in handlerAdded; purge dereferences it, so it must not be called before the gate is in a
     * pipeline.
     */
    private ChannelHandlerContext context;

    WaypointGate(
            Supplier<UUID> viewer,
            TrustState trust,
            Identities identities,
            Consumer<UUID> unknown) {
        this.viewer = viewer;
        this.trust = trust;
        this.identities = identities;
        this.unknown = unknown;
    }

    void install(ChannelPipeline pipeline) {
        // Netty's addAfter throws if no handler named outbound_config exists or if NAME is already
        // taken.
        pipeline.addAfter("outbound_config", NAME, this);
    }

    static boolean protects(ChannelPipeline pipeline) {
        var names = pipeline.names();
        int encoder = names.indexOf("encoder");
        int gate = names.indexOf(NAME);
        // A missing handler gives index -1, which fails the chain. For example, names [encoder,
        // locatortrust_gate, packet_handler] give 0 < 1 < 2, so true. With the gate absent,
        // encoder < -1 is false.
        return 0 <= encoder && encoder < gate && gate < names.indexOf("packet_handler");
    }

    /** The handlers between the encoder and the gate, other than the unbundler. */
    static List<String> unfilteredHandlers(ChannelPipeline pipeline) {
        // Expects both encoder and the gate present, encoder first; otherwise subList throws. With
        // the encoder missing, the range starts at index 0.
        var names = pipeline.names();
        return names.subList(names.indexOf("encoder") + 1, names.indexOf(NAME)).stream()
                .filter(name -> !name.equals("unbundler"))
                .toList();
    }

    void enterPlay() {
        playing = true;
        // Clearing means a removal for a subject from an earlier session is dropped, and an update
        // is withheld until a new track arrives.
        delivered.clear();
    }

    private void leavePlay() {
        playing = false;
        delivered.clear();
    }

    /**
     * Sends removals for delivered subjects that are no longer permitted, on the event loop. Completes once
     * they are written or the connection is closed.
     */
    CompletableFuture<Void> purge() {
        var done = new CompletableFuture<Void>();
        try {
            // The work runs on the event loop so it shares a thread with write, which also reads
            // and changes delivered.
            context.executor().execute(() -> purgeInto(done));
        } catch (RejectedExecutionException e) {
            // The event loop no longer accepts tasks, so there is nothing to purge and the caller
            // is not left waiting.
            done.complete(null);
        }
        return done;
    }

    private void purgeInto(CompletableFuture<Void> done) {
        ChannelFuture lastWrite = null;
        try {
            // Iterates over a copy because the loop removes entries from delivered.
            for (var subject : List.copyOf(delivered)) {
                if (permits(subject)) {
                    continue;
                }
                delivered.remove(subject);
                // Writing through this handler's own context starts at the next outbound handler,
                // so the removal does not pass back through filter. The subject was already taken
                // out of delivered above.
                lastWrite = context.write(ClientboundTrackedWaypointPacket.removeWaypoint(subject));
                lastWrite.addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
            }
        } catch (RuntimeException | LinkageError e) {
            // Markers that cannot be checked are not left on the client; the connection is closed instead.
            LOGGER.error("Closing a connection whose markers could not be checked", e);
            closeThenComplete(done);
            return;
        }
        // Nothing was written, so there is no write to wait for.
        if (lastWrite == null) {
            done.complete(null);
            return;
        }
        // Writes on one channel complete in order, so the last write's outcome is taken as the
        // whole batch's. A failure closes the channel before done completes.
        lastWrite.addListener(write -> {
            if (write.isSuccess()) {
                done.complete(null);
            } else {
                closeThenComplete(done);
            }
        });
        // Written packets stay queued until this flush; the listeners above fire only after it.
        context.flush();
    }

    private void closeThenComplete(CompletableFuture<Void> done) {
        // done completes only once the close has finished, whatever its outcome.
        context.close().addListener(closed -> done.complete(null));
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        context = ctx;
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        // An open connection must not go on without the gate.
        if (ctx.channel().isActive()) {
            LOGGER.error("Waypoint gate was removed from an open connection; closing it");
            ctx.close();
        }
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object message, ChannelPromise promise) {
        Object allowed;
        try {
            // Runtime and linkage failures, including a cached failed switch link, end up here, so
            // after a failed link every message is dropped.
            allowed = filter(message);
        } catch (RuntimeException | LinkageError e) {
            // A packet that cannot be checked is dropped rather than forwarded.
            LOGGER.error("Dropping a packet that could not be checked", e);
            allowed = null;
        }
        if (allowed == null) {
            // A dropped message reports success so the caller's promise still completes.
            promise.trySuccess();
        } else {
            ctx.write(allowed, promise);
        }
    }

    /** Returns the message to forward, or null to drop it. */
    private Object filter(Object message) {
        Objects.requireNonNull(message);
        // Label index the type switch starts matching from; 0 means all labels are tried.
        int restart = 0;
        while (true) {
            // Labels in order: 0 tracked waypoint, 1 bundle, 2 login packet, 3 any other Packet. A
            // message matching none, such as a non-packet, gives 4 and falls to the default.
            switch (switchIndex(message, restart)) {
                case 0 -> {
                    var waypoint = (ClientboundTrackedWaypointPacket) message;
                    return mayDeliver(waypoint) ? waypoint : null;
                }
                case 1 -> {
                    return filterBundle((ClientboundBundlePacket) message);
                }
                // A login packet starts a fresh session and is then forwarded unchanged.
                case 2 -> enterPlay();
                case 3 -> {
                    var packet = (Packet<?>) message;
                    if (!packet.isTerminal()) {
                        // Resume the type switch past the Packet case.
                        restart = 4;
                        continue;
                    }
                    // A terminal packet ends the session, so later waypoints are withheld until
                    // the next login.
                    leavePlay();
                }
                default -> {
                }
            }
            // Everything except waypoints and bundles is forwarded as it came.
            return message;
        }
    }

    private ClientboundBundlePacket filterBundle(ClientboundBundlePacket bundle) {
        List<Packet<? super ClientGamePacketListener>> kept = new ArrayList<>();
        boolean dropped = false;
        for (Packet<? super ClientGamePacketListener> packet : bundle.subPackets()) {
            if (packet instanceof ClientboundTrackedWaypointPacket waypoint && !mayDeliver(waypoint)) {
                dropped = true;
                continue;
            }
            kept.add(packet);
        }
        // The original bundle is reused when nothing was dropped. If every sub-packet was dropped,
        // an empty bundle is still sent.
        return !dropped ? bundle
                : new ClientboundBundlePacket(kept);
    }

    /**
     * Decides whether the viewer may receive this waypoint packet and tracks delivered subjects. A removal
     * is forwarded only for a subject that was delivered.
     */
    private boolean mayDeliver(ClientboundTrackedWaypointPacket packet) {
        // Only the left side of the id is a UUID; an id carried on the right side yields null
        // here.
        var subject = packet.waypoint().id().left().orElse(null);
        if (subject == null) {
            return false;   // Waypoints without a UUID cannot be checked.
        }
        Object operation = packet.operation();
        if (operation == REMOVE) {
            // Forwarded only if the subject was delivered, and removing it keeps delivered in
            // step. The session and permission checks below are skipped, so a subject that lost
            // trust can still be removed.
            return delivered.remove(subject);
        }
        // An update or track sent outside a session, or for a subject not permitted, is withheld.
        // A subject that is already delivered stays in the set until purge or a removal takes it
        // out.
        if (!playing || !permits(subject)) {
            return false;
        }
        if (operation == UPDATE) {
            // An update for a subject the client was never sent a track for is withheld, not
            // turned into a track.
            return delivered.contains(subject);
        }
        // Every other operation counts as a track, so the subject becomes eligible for updates and
        // removals.
        delivered.add(subject);
        return true;
    }

    private boolean permits(UUID subject) {
        var viewerId = viewer.get();
        if (viewerId == null) {
            return false;   // No viewer known; nothing is delivered.
        }
        // OTHER subjects are always permitted. For PLAYER, the current TrustState snapshot decides
        // for this viewer.
        return switch (identities.kindOf(subject)) {
            case PLAYER -> trust.current().permits(subject, viewerId);
            case OTHER -> true;
            case null -> { // Unknown subject: report it and withhold the waypoint.
                unknown.accept(subject);
                yield false;
            }
        };
    }

    /** Type switch over the outbound message, linked on first use. */
    private static int switchIndex(Object message, int restart) {
        // Cell 0 holds the linked call site, or the error from linking it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(switchHandle(), MethodHandles.lookup(), "typeSwitch", switchType(),
                                ClientboundTrackedWaypointPacket.class, ClientboundBundlePacket.class,
                                ClientboundLoginPacket.class, Packet.class), null);
            } catch (LinkageError error) {
                // The error is cached, so linking is tried only once and every later call rethrows
                // the same error.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The call site's target takes (Object, int) and returns the index of the first label
            // at or after restart that matches the message.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(message, restart);
        } catch (Throwable thrown) {
            // Rethrows anything from the target unchanged, including checked throwables, without
            // wrapping it.
            throw Linkage.rethrowing(thrown);
        }
    }

    private static MethodHandle switchHandle() {
        // Cell 1 holds the SwitchBootstraps.typeSwitch handle, or the error from finding it.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(SwitchBootstraps.class, "typeSwitch", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
                MethodType.class, Object[].class);
    }

    private static MethodType switchType() {
        return MethodType.methodType(int.class, Object.class, int.class);
    }

    /** Caches a linked value or its linkage error, so a failed link is not retried. */
    private static final class Linkage {

        /**
         * Cell 0 holds the switch call site and cell 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first value stored in a cell is kept. A thread that loses the race gets the
            // winner's result, so all callers share one call site.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached failure is rethrown on every access instead of retrying the link.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name, switch type and then the labels, matching
                // bootstrapType.
                var made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite call)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the expected MethodType. A call site of another shape would fail
                // on invokeExact, so it is rejected here.
                if (!call.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return call;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException checked) {
            // Maps a reflective exception to the matching LinkageError. For example,
            // NoSuchMethodException becomes NoSuchMethodError, and other kinds become
            // IncompatibleClassChangeError. The original cause is kept, or the exception itself
            // when it has no cause.
            if (checked.getCause() instanceof LinkageError linkage) {
                return linkage;
            }
            LinkageError failure = new IncompatibleClassChangeError(checked.getMessage());
            if (checked instanceof IllegalAccessException) {
                failure = new IllegalAccessError(checked.getMessage());
            }
            if (checked instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(checked.getMessage());
            }
            if (checked instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(checked.getMessage());
            }
            failure.initCause(checked.getCause() != null ? checked.getCause() : checked);
            return failure;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrowing(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
