// Stand-in for the Paper host: a holder of event handlers.
package org.bukkit.event;

public interface Listener {
}
