// Stand-in for Minecraft's server: the packet that begins play.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundLoginPacket(int playerId) implements Packet<ClientGamePacketListener> {
}
