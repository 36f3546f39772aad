/*
 * Proxy plugin entry point that wires the shared session table, the platform adapter and the
 * common logic together when the proxy initialises. Connection events reach the common logic
 * through ProxyListener and a sink that forwards each report. A repeating scheduled task hunts for
 * players who vanished without a disconnect event. Finished-command events are passed on to the
 * adapter, and shutdown stops the sweep before the common logic is shut down.
 */
package eu.mc.sync.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.PostCommandInvocationEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Dependency;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.ScheduledTask;

import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

@Plugin(
        id = "mc-sync",
        name = "MC-Sync",
        authors = "example-author",
        dependencies = @Dependency(id = "luckperms", optional = true)
)
public final class VelocityEntrypoint {

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDirectory;
    /**
     * One table shared by the listener, which maintains it, and the adapter, which reads it for
     * player context.
     */
    private final ProxySessions sessions = new ProxySessions();
    private McSyncCommon common;

    /**
     * Set during initialisation; finished commands arriving before that are
     * ignored.
     */
    private volatile VelocityPlatformAdapter platform;

    private ScheduledTask sweeper;

    /** Delay and interval of the sweep for silently disconnected players. */
    private static final long SWEEP_MINUTES = 1;

    @Inject
    public VelocityEntrypoint(ProxyServer proxy, Logger logger, @DataDirectory Path dataDirectory) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onInitialize(ProxyInitializeEvent event) {
        // The adapter reads its config file in its constructor, so the config is loaded before the
        // common logic is built on it.
        VelocityPlatformAdapter platform = new VelocityPlatformAdapter(
                proxy, logger, dataDirectory, sessions);
        // Published before anything else, so finished commands can be routed as soon as
        // initialisation is under way.
        this.platform = platform;

        McSyncCommon started = new McSyncCommon(platform);
        // Until this call the adapter has no mute list and broadcasts reach every player.
        platform.setMutes(started.mutes());
        this.common = started;

        // Each sink method hands the report to the common logic on the thread that delivered the
        // connection event, while the listener's lock is still held.
        ProxyListener listener = new ProxyListener(sessions, new ProxyListener.Sink() {
            @Override
            public void join(String name, Map<String, String> context) {
                started.onJoin(new PlayerJoinEvent(name, context));
            }

            @Override
            public void switched(String name, String uuid, String from, String to) {
                started.onServerSwitch(name, uuid, from, to);
            }

            @Override
            public void quit(String name) {
                started.onQuit(new PlayerQuitEvent(name));
            }
        }, platform::logWarning);

        // Registering connects the listener's subscribed handlers to the proxy's connection
        // events.
        proxy.getEventManager().register(this, listener);

        // Catches players that disconnected without a disconnect event. The
        // check runs on the proxy's scheduler, off every event thread.
        sweeper = proxy.getScheduler()
                .buildTask(this, () -> listener.sweep(this::gone))
                .delay(SWEEP_MINUTES, TimeUnit.MINUTES)
                .repeat(SWEEP_MINUTES, TimeUnit.MINUTES)
                .schedule();

        // Called last, after the listener and sweep are already set up.
        started.init();
    }

    /**
     * Whether the session's player is no longer active or no longer the
     * player the proxy knows under that UUID.
     *
     * <p>Player connections only; anything else never counts as gone, so
     * {@link ProxyListener} stays unaware of Velocity's classes.
     */
    private boolean gone(ProxySessions.Session session) {
        Object connection = session.connection();
        if (!(connection instanceof Player)) {
            return false;
        }
        Player player = (Player) connection;
        // Also counts as gone when the proxy now maps this UUID to a different player object, i.e.
        // the player reconnected on a new connection.
        return !player.isActive() || proxy.getPlayer(session.uuid()).orElse(null) != player;
    }

    @Subscribe
    public void onCommandDone(PostCommandInvocationEvent event) {
        // Read once into a local, so the check and the call use the same value.
        VelocityPlatformAdapter current = platform;
        if (current != null) {
            current.commandFinished(event.getCommandSource(), event.getCommand(), event.getResult());
        }
    }

    @Subscribe
    public void onShutdown(ProxyShutdownEvent event) {
        // Cancelled first, so no sweep reports leaves to common logic that is being shut down; the
        // fields are cleared so a repeated shutdown does nothing.
        if (sweeper != null) {
            sweeper.cancel();
            sweeper = null;
        }
        if (common != null) {
            common.shutdown();
            common = null;
        }
    }
}
