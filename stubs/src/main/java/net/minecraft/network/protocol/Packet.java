// Stand-in for Minecraft's server: a packet; a terminal one ends the connection's play.
package net.minecraft.network.protocol;

public interface Packet<T> {
    default boolean isTerminal() {
        return false;
    }
}
