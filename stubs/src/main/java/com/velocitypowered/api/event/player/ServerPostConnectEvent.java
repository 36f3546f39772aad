/* Stand-in for Velocity's ServerPostConnectEvent. */
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

/**
 * This class has no getPreviousServer, unlike Velocity's event.
 */
public final class ServerPostConnectEvent {

    private final Player player;

    public ServerPostConnectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
