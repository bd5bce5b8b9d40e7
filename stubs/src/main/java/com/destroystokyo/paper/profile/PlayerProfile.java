// Stand-in for the Paper host: a player's game profile, with or without skin textures.
package com.destroystokyo.paper.profile;

import java.util.UUID;
import java.util.function.Function;

public final class PlayerProfile {
    private final UUID id;
    private final Function<UUID, String> cache;
    private String name;
    private boolean textures;

    /** cache gives the name the server's user cache holds for an id, or null. */
    public PlayerProfile(UUID id, String name, boolean textures, Function<UUID, String> cache) {
        this.id = id;
        this.name = name;
        this.textures = textures;
        this.cache = cache;
    }

    public String getName() {
        return name;
    }

    public void clearProperties() {
        textures = false;
    }

    public boolean completeFromCache() {
        if (name == null) {
            name = cache.apply(id);
        }
        return name != null;
    }

    public boolean hasTextures() {
        return textures;
    }
}
