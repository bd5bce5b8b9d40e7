// Stand-in for Brigadier: reads one argument from the command line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Parses the argument at the start of input; returns it and how many characters it took. */
    Parsed<T> parse(String input) throws CommandSyntaxException;

    record Parsed<T>(T value, int length) {
    }
}
