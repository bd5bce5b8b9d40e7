// Stand-in for the Paper host: anything in a world.
package org.bukkit.entity;

import java.util.UUID;

public interface Entity {
    UUID getUniqueId();
}
