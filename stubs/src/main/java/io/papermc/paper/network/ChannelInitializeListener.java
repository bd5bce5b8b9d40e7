// Stand-in for the Paper host: told of every new connection's channel.
package io.papermc.paper.network;

import io.netty.channel.Channel;

@FunctionalInterface
public interface ChannelInitializeListener {
    void afterInitChannel(Channel channel);
}
