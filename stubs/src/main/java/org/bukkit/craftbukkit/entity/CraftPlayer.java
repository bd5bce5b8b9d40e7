// Stand-in for the Paper host: the Bukkit face of a connected player.
package org.bukkit.craftbukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.dialog.Dialog;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;

public class CraftPlayer implements Player {
    private final CraftServer server;
    private final ServerPlayer handle;
    private final Set<UUID> hidden = new HashSet<>();
    private Dialog dialog;
    private boolean connected = true;

    public CraftPlayer(CraftServer server, ServerPlayer handle) {
        this.server = server;
        this.handle = handle;
    }

    public ServerPlayer getHandle() {
        return handle;
    }

    @Override
    public UUID getUniqueId() {
        return handle.getUUID();
    }

    @Override
    public String getName() {
        return handle.getScoreboardName();
    }

    @Override
    public boolean hasPlayedBefore() {
        // Always true in this stub, unlike Paper, where a player joining for the first time gets
        // false.
        return true;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(getUniqueId(), permission);
    }

    @Override
    public void sendMessage(Component message) {
        // Here the message only goes to the server's print method, while Paper sends it to the
        // player's client.
        server.print(this, message);
    }

    @Override
    public void showDialog(DialogLike shown) {
        dialog = (Dialog) shown;
        server.print(this, dialog);
    }

    /** The one dialog the player has open, taken off the screen. */
    public Dialog closeOpenDialog() {
        Dialog open = dialog;
        dialog = null;
        return open;
    }

    @Override
    public boolean canSee(Player other) {
        return !hidden.contains(other.getUniqueId());
    }

    public void hide(Player other) {
        hidden.add(other.getUniqueId());
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return new PlayerProfile(getUniqueId(), getName(), true, id -> null);
    }

    @Override
    public boolean isConnected() {
        return connected && handle.connection.connection.channel.isOpen();
    }

    @Override
    public void kick(Component reason) {
        server.print(getName() + " was kicked: " + server.plain(reason));
        handle.connection.send(new ClientboundDisconnectPacket(reason));
        server.disconnect(this);
    }

    public void disconnected() {
        connected = false;
    }
}
