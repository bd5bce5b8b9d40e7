// Stand-in for Brigadier: the completions offered for a partial command line.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> getList) {
}
