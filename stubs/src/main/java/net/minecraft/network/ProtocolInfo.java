// Stand-in for Minecraft's server: a protocol bound to the server's registries.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.util.function.Function;

public record ProtocolInfo(String id, Function<ByteBuf, RegistryFriendlyByteBuf> decorator) {
}
