/* Stand-in for Velocity's ProxyConfig, with the default motd and player limit. */
package com.velocitypowered.api.proxy.config;

import com.velocitypowered.api.util.Favicon;

import java.util.Optional;

import net.kyori.adventure.text.Component;

public final class ProxyConfig {

    private final Favicon favicon;

    public ProxyConfig(Favicon favicon) {
        this.favicon = favicon;
    }

    /**
     * The text is fixed here, whereas Velocity returns the motd read from its configuration.
     */
    public Component getMotd() {
        return Component.text("A Velocity Server");
    }

    public int getShowMaxPlayers() {
        return 500;
    }

    public Optional<Favicon> getFavicon() {
        return Optional.ofNullable(favicon);
    }
}
