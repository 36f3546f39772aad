/* Stand-in for Velocity's ServerConnection: the backend server a player is on. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.ServerInfo;

public final class ServerConnection {

    private final ServerInfo info;

    public ServerConnection(ServerInfo info) {
        this.info = info;
    }

    public ServerInfo getServerInfo() {
        return info;
    }
}
