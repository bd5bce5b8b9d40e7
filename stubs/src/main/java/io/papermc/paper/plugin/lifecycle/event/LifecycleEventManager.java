// Stand-in for the Paper host: keeps a plug-in's lifecycle handlers until the server runs them.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public final class LifecycleEventManager {
    private final Plugin owner;
    private final List<Consumer<LifecycleEvents.RegistrarEvent<?>>> commands = new ArrayList<>();

    public LifecycleEventManager(Plugin owner) {
        this.owner = owner;
    }

    @SuppressWarnings("unchecked")
    public <R> void registerEventHandler(LifecycleEvents.Type<R> type, Consumer<LifecycleEvents.RegistrarEvent<R>> handler) {
        commands.add(event -> handler.accept((LifecycleEvents.RegistrarEvent<R>) event));
    }

    /** Runs the handlers for the COMMANDS event, while the owner is enabled. */
    public <R> void fire(LifecycleEvents.RegistrarEvent<R> event) {
        if (owner.isEnabled()) {
            commands.forEach(handler -> handler.accept(event));
        }
    }
}
