// Stand-in for Minecraft's server: tells the client why it is disconnected; the last packet it gets.
package net.minecraft.network.protocol.common;

import net.kyori.adventure.text.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

public record ClientboundDisconnectPacket(Component reason) implements Packet<ClientGamePacketListener> {
    @Override
    public boolean isTerminal() {
        return true;
    }
}
