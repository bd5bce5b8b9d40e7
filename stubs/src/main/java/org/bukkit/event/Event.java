// Stand-in for the Paper host: something listeners may react to.
package org.bukkit.event;

public abstract class Event {
}
