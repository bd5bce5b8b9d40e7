// Stand-in for Minecraft's server: packets the client handles together.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;

public final class ClientboundBundlePacket implements Packet<ClientGamePacketListener> {
    private final List<Packet<? super ClientGamePacketListener>> packets = new java.util.ArrayList<>();

    public ClientboundBundlePacket(Iterable<Packet<? super ClientGamePacketListener>> packets) {
        packets.forEach(this.packets::add);
    }

    public Iterable<Packet<? super ClientGamePacketListener>> subPackets() {
        return List.copyOf(packets);
    }
}
