// Stand-in for Minecraft's server: a player's connection, the last handler of its Netty pipeline.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection extends ChannelInboundHandlerAdapter {
    public Channel channel;
    private Object packetListener;

    public Connection(PacketFlow receiving) {
    }

    /**
     * Adds the encoder, which passes packets on unchanged, and the outbound configuration handler,
     * which stands until the outbound protocol is set up.
     */
    public static void configureSerialization(ChannelPipeline pipeline, PacketFlow flow, boolean memoryOnly, Object bandwidthDebugMonitor) {
        pipeline.addLast("encoder", new ChannelOutboundHandlerAdapter());
        pipeline.addLast("outbound_config", new ChannelOutboundHandlerAdapter());
    }

    public void configurePacketHandler(ChannelPipeline pipeline) {
        pipeline.addLast("packet_handler", this);
    }

    public void setupOutboundProtocol(ProtocolInfo protocol) {
        if (channel.pipeline().get("outbound_config") != null) {
            channel.pipeline().remove("outbound_config");
        }
    }

    public Object getPacketListener() {
        return packetListener;
    }

    public void setListener(Object listener) {
        this.packetListener = listener;
    }

    public void send(Packet<?> packet) {
        channel.writeAndFlush(packet);
    }
}
