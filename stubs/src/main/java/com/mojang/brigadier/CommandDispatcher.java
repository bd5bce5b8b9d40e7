// Stand-in for Brigadier: parses a command line against the registered tree, runs it or completes it.
package com.mojang.brigadier;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CommandDispatcher<S> {
    private final Map<String, CommandNode<S>> roots = new LinkedHashMap<>();

    /** Registers the node under a label: its own name or an alias. */
    public void register(String label, CommandNode<S> node) {
        // Any label is a key, so an alias reuses the node; Brigadier's register takes a literal
        // builder keyed by its own name.
        roots.put(label.toLowerCase(Locale.ROOT), node);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        var context = new CommandContext<>(source);
        CommandNode<S> node = walk(input, source, context, null);
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(context);
    }

    /** The completions a source is offered for the last word of the input. */
    public List<String> suggest(String input, S source) throws CommandSyntaxException {
        List<String> found = new ArrayList<>();
        walk(input, source, new CommandContext<>(source), found);
        return found;
    }

    private CommandNode<S> walk(String input, S source, CommandContext<S> context, List<String> suggestions)
        throws CommandSyntaxException {
        int end = input.indexOf(' ');
        String label = end < 0 ? input : input.substring(0, end);
        if (suggestions != null && end < 0) {
            roots.forEach((name, root) -> {
                if (name.startsWith(label.toLowerCase(Locale.ROOT)) && root.canUse(source)) {
                    suggestions.add(name);
                }
            });
            return null;
        }
        // The root label is lowercased before lookup, so any case matches, unlike Brigadier, whose
        // literals match only their exact text.
        CommandNode<S> node = roots.get(label.toLowerCase(Locale.ROOT));
        if (node == null || !node.canUse(source)) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        int position = end < 0 ? input.length() : end + 1;
        while (position < input.length() || suggestions != null && end >= 0) {
            String rest = input.substring(position);
            if (suggestions != null && !rest.contains(" ")) {
                for (CommandNode<S> child : node.getChildren()) {
                    if (child.canUse(source)) {
                        offer(child, rest, context, suggestions);
                    }
                }
                return null;
            }
            CommandNode<S> next = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) {
                    continue;
                }
                if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    // A failing parse or trailing text ends the whole command here; Brigadier
                    // records the error and tries the node's other children.
                    ArgumentType.Parsed<?> parsed = argument.getType().parse(rest);
                    if (parsed.length() < rest.length() && rest.charAt(parsed.length()) != ' ') {
                        throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
                    }
                    if (suggestions != null && parsed.length() == rest.length()) {
                        offer(child, rest, context, suggestions);
                        return null;
                    }
                    context.putArgument(child.getName(), parsed.value());
                    position += parsed.length() + 1;
                    next = child;
                    break;
                }
                if (rest.equals(child.getName()) || rest.startsWith(child.getName() + " ")) {
                    position += child.getName().length() + 1;
                    next = child;
                    break;
                }
            }
            if (next == null) {
                throw new CommandSyntaxException("Incorrect argument for command: " + input);
            }
            node = next;
        }
        return node;
    }

    private void offer(CommandNode<S> child, String typed, CommandContext<S> context, List<String> suggestions)
        throws CommandSyntaxException {
        if (child instanceof ArgumentCommandNode<S, ?> argument) {
            if (argument.getCustomSuggestions() != null) {
                suggestions.addAll(argument.getCustomSuggestions()
                    .getSuggestions(context, new SuggestionsBuilder(typed)).join().getList());
            }
        } else if (child.getName().startsWith(typed.toLowerCase(Locale.ROOT))) {
            suggestions.add(child.getName());
        }
    }
}
