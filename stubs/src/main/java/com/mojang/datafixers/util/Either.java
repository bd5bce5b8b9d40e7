// Stand-in for Minecraft's libraries: one of two values; the stand-in only ever holds the left one.
package com.mojang.datafixers.util;

import java.util.Optional;

public final class Either<L, R> {
    private final L left;

    private Either(L left) {
        this.left = left;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value);
    }

    public Optional<L> left() {
        return Optional.ofNullable(left);
    }
}
