// Stand-in for Minecraft's server: the client's side of play.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
