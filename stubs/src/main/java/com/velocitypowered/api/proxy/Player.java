/* Stand-in for Velocity's Player: one connection of a player; messages to it print as "[NAME] text". */
package com.velocitypowered.api.proxy;

import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class Player {

    private final UUID uuid;
    private final String username;
    volatile ServerConnection server;
    volatile boolean active = true;

    Player(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public Optional<ServerConnection> getCurrentServer() {
        return Optional.ofNullable(server);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Writes plain text to standard output, dropping colors, where Velocity sends the component to
     * the client.
     */
    public void sendMessage(Component message) {
        System.out.println("[" + username + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
