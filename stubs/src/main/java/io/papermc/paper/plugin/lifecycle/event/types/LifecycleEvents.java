// Stand-in for the Paper host: the one lifecycle event the plug-in uses, command registration.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;

public final class LifecycleEvents {
    public static final Type<Commands> COMMANDS = new Type<>();

    private LifecycleEvents() {}

    public static final class Type<R> {
    }

    public interface RegistrarEvent<R> {
        R registrar();
    }
}
