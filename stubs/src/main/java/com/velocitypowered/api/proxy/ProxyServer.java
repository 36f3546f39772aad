/*
 * Stand-in for Velocity's ProxyServer: holds the online players and the proxy's managers. connect,
 * disconnect and drop are the stand-in's own, for StandInProxy's typed lines: players are offline-mode
 * (UUID from the name); drop ends a connection without a disconnect event.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.Favicon;
import com.velocitypowered.api.util.ProxyVersion;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ProxyServer {

    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final EventManager eventManager = new EventManager();
    private final Scheduler scheduler = new Scheduler();
    private final CommandManager commandManager = new CommandManager(this);
    private final ConsoleCommandSource console = new ConsoleCommandSource();
    private final ProxyConfig configuration;

    /** The favicon is server-icon.png in the proxy's folder, when there is one. */
    public ProxyServer(Path folder) throws IOException {
        Path icon = folder.resolve("server-icon.png");
        configuration = new ProxyConfig(Files.exists(icon) ? Favicon.create(icon) : null);
    }

    public Optional<Player> getPlayer(UUID uuid) {
        return Optional.ofNullable(players.get(uuid));
    }

    public Optional<Player> getPlayer(String name) {
        return players.values().stream().filter(p -> p.getUsername().equalsIgnoreCase(name)).findFirst();
    }

    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    public int getPlayerCount() {
        return players.size();
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public CommandManager getCommandManager() {
        return commandManager;
    }

    public ConsoleCommandSource getConsoleCommandSource() {
        return console;
    }

    public ProxyConfig getConfiguration() {
        return configuration;
    }

    /**
     * The name and version are fixed here, whereas Velocity reports its own build.
     */
    public ProxyVersion getVersion() {
        return new ProxyVersion("Velocity stand-in", "1.0");
    }

    /**
     * Only ServerPostConnectEvent fires here, for a first connection as for a switch, whereas
     * Velocity also fires login and pre-connect events.
     */
    public void connect(String name, String server) {
        Player player = getPlayer(name).orElseGet(() -> new Player(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        player.server = new ServerConnection(new ServerInfo(server));
        players.put(player.getUniqueId(), player);
        eventManager.fire(new ServerPostConnectEvent(player));
    }

    public void disconnect(String name) {
        getPlayer(name).ifPresent(player -> {
            drop(name);
            eventManager.fire(new DisconnectEvent(player));
        });
    }

    public void drop(String name) {
        getPlayer(name).ifPresent(player -> {
            player.active = false;
            players.remove(player.getUniqueId());
        });
    }
}
