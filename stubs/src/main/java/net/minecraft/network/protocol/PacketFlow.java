// Stand-in for Minecraft's server: which side receives a connection's packets.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND
}
