// Stand-in for Minecraft's server: a buffer that knows the registries.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.util.function.Function;

import net.minecraft.core.RegistryAccess;

public record RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
    public static Function<ByteBuf, RegistryFriendlyByteBuf> decorator(RegistryAccess registries) {
        return buffer -> new RegistryFriendlyByteBuf(buffer, registries);
    }
}
