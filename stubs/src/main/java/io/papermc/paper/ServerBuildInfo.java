// Stand-in for the Paper host: which server and Minecraft version this is.
package io.papermc.paper;

import net.kyori.adventure.key.Key;

public interface ServerBuildInfo {
    Key BRAND_PAPER_ID = Key.key("papermc", "paper");

    enum StringRepresentation { VERSION_SIMPLE }

    static ServerBuildInfo buildInfo() {
        return new ServerBuildInfo() {};
    }

    default Key brandId() {
        return BRAND_PAPER_ID;
    }

    default String minecraftVersionId() {
        return "26.1.2";
    }

    default String asString(StringRepresentation representation) {
        return minecraftVersionId() + "-standin";
    }
}
