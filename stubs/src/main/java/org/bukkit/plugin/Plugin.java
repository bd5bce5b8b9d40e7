// Stand-in for the Paper host: a loaded plug-in.
package org.bukkit.plugin;

import org.slf4j.Logger;

public interface Plugin {
    String getName();

    boolean isEnabled();

    Logger getSLF4JLogger();
}
