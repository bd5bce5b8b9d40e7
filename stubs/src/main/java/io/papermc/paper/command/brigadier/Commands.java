// Stand-in for the Paper host: builds command nodes and registers them with the server's dispatcher.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;

public interface Commands {
    static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /**
     * Returns nothing in this stub, unlike Paper, whose register returns the set of labels it
     * registered.
     */
    void register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases);
}
