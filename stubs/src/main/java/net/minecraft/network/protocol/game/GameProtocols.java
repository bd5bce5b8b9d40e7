// Stand-in for Minecraft's server: the play protocol, to be bound to the server's registries.
package net.minecraft.network.protocol.game;

import io.netty.buffer.ByteBuf;

import java.util.function.Function;

import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.RegistryFriendlyByteBuf;

public final class GameProtocols {
    public static final Template CLIENTBOUND_TEMPLATE = new Template("play/clientbound");

    private GameProtocols() {}

    public record Template(String id) {
        public ProtocolInfo bind(Function<ByteBuf, RegistryFriendlyByteBuf> decorator) {
            return new ProtocolInfo(id, decorator);
        }
    }
}
