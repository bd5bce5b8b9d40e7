// Stand-in for Minecraft's server: the server's side of a player's play.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final Connection connection;
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
        player.connection = this;
        connection.setListener(this);
    }

    public void send(Packet<?> packet) {
        connection.send(packet);
    }
}
