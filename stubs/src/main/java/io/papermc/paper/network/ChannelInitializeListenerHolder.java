// Stand-in for the Paper host: the listeners the server calls once a connection's pipeline is set up.
package io.papermc.paper.network;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.key.Key;

public final class ChannelInitializeListenerHolder {
    private static final Map<Key, ChannelInitializeListener> LISTENERS = new LinkedHashMap<>();

    private ChannelInitializeListenerHolder() {}

    public static synchronized void addListener(Key key, ChannelInitializeListener listener) {
        LISTENERS.put(key, listener);
    }

    /** The listeners in the order they were added; the stand-in server starts each run with none. */
    public static synchronized Map<Key, ChannelInitializeListener> listeners() {
        return LISTENERS;
    }
}
