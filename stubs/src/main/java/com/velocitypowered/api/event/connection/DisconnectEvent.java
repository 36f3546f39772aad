/* Stand-in for Velocity's DisconnectEvent. */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

/**
 * This class carries no login status, unlike Velocity's DisconnectEvent.
 */
public final class DisconnectEvent {

    private final Player player;

    public DisconnectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
