/*
 * Reports players joining, switching servers and leaving, based on the proxy's connection events.
 * The two event handlers pass each player object as the connection identity. Both handlers, and
 * the periodic sweep, run under one lock while ProxySessions decides what each event means and the
 * sink is called. Leaves are reported through quit, which always forgets the session afterwards,
 * even when the sink fails. Sink failures never escape; they go to a rate-limited warning.
 */
package eu.mc.sync.velocity;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;

import eu.mc.sync.platform.PlayerContext;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/**
 * Turns the connection events of a Velocity proxy into join, leave and switch
 * reports for the project.
 *
 * <p>Every event carries the connection it concerns, and a session record is
 * ended only by the connection that owns it. Everything runs under one lock,
 * because Velocity may deliver connection events on several threads at once.
 *
 * <p>{@link #sweep(Predicate)} catches players whose connection is gone
 * without a disconnect event, but only reports them once they have been seen
 * gone for {@link #ORPHAN_AFTER_MILLIS}.
 *
 * <p>Every call into the sink is guarded and its failures are reported
 * (throttled).
 */
public final class ProxyListener {

    private final ProxySessions sessions;
    private final Sink sink;
    private final Consumer<String> warn;
    private final LongSupplier clock;

    /** Guards the sessions and the sweep state. */
    private final Object lock = new Object();
    /**
     * Keyed by object identity, so a session that replaces an earlier one for the same player
     * starts without the earlier one's mark; replaced wholesale by each sweep.
     */
    private Map<ProxySessions.Session, Long> goneSince = new IdentityHashMap<>();

    /**
     * Failures rarely come alone, so they are reported, but not faster than
     * {@link #WARN_EVERY_MILLIS}.
     */
    private boolean warned;
    /**
     * Clock time of the last warning actually written; meaningful only once warned is true.
     */
    private long lastWarning;
    /**
     * Failures swallowed since the last written warning; reset whenever one is written.
     */
    private int suppressed;

    static final long WARN_EVERY_MILLIS = 10 * 60_000L;

    public interface Sink {
        void join(String name, Map<String, String> context);

        void switched(String name, String uuid, String from, String to);

        void quit(String name);
    }

    /**
     * How long a session must have been seen gone by the sweep before a leave
     * is reported for it.
     */
    static final long ORPHAN_AFTER_MILLIS = 50_000L;

    public ProxyListener(ProxySessions sessions, Sink sink,
                         Consumer<String> warn) {
        // The public constructor uses wall-clock time; the other one takes any clock, which both
        // the sweep delay and the warning throttle read.
        this(sessions, sink, warn, System::currentTimeMillis);
    }

    ProxyListener(ProxySessions sessions, Sink sink,
                  Consumer<String> warn, LongSupplier clock) {
        this.sessions = sessions;
        this.sink = sink;
        this.warn = warn;
        this.clock = clock;
    }

    @Subscribe
    public void onConnected(ServerPostConnectEvent event) {
        Player player = event.getPlayer();
        Optional<ServerConnection> server = player.getCurrentServer();
        // Without a current server there is no server name to report, so the event changes no
        // session.
        if (!server.isPresent()) {
            return;
        }
        // The player object itself is passed as the connection, so a later event for the same UUID
        // from a new player object counts as a different connection.
        connected(player, player::isActive,
                player.getUniqueId(), player.getUsername(), server.get().getServerInfo().getName());
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        disconnected(player, player.getUniqueId());
    }

    /**
     * @param connection the connection the event concerns; a session that has
     *                   meanwhile been replaced by another one is left alone
     */
    void connected(Object connection, BooleanSupplier active,
                   UUID uuid, String name, String server) {
        synchronized (lock) {
            // Checked under the same lock the sweep takes, so a connection that
            // is already gone does not open a new session.
            if (!active.getAsBoolean()) {
                return;
            }

            // Must run before the sink call so the session table already reflects the event while
            // the sink is being notified.
            ProxySessions.Transition transition = sessions.connected(uuid, name, server, connection);
            try {
                switch (transition.kind()) {
                    case JOIN:
                        sink.join(name, PlayerContext.builder().uuid(uuid).server(server).build());
                        break;
                    case SWITCH:
                        sink.switched(name, uuid.toString(), transition.from(), transition.to());
                        break;
                    // NONE, where the server is unchanged, reports nothing.
                    default:
                        break;
                }
            } catch (RuntimeException failure) {
                // A sink failure is only warned about; the session recorded above stays in place.
                failed("Could not report " + name + " on " + server, failure);
            }
        }
    }

    void disconnected(Object connection, UUID uuid) {
        synchronized (lock) {
            // A disconnect from a connection that no longer owns the player's session returns null
            // here and reports nothing.
            ProxySessions.Session ended = sessions.leaving(uuid, connection);
            if (ended != null) {
                quit(ended);
            }
        }
    }

    /**
     * Finds players whose connection has died without a disconnect event.
     * {@code gone} tells whether a session's connection is gone. Returns how
     * many departures were reported.
     *
     * <p>A session is first only marked; a leave is reported on a later call
     * once it has been gone for at least {@link #ORPHAN_AFTER_MILLIS}.
     */
    int sweep(Predicate<ProxySessions.Session> gone) {
        int swept = 0;
        synchronized (lock) {
            // Read once, so every session in this sweep is judged against the same moment.
            long now = clock.getAsLong();

            // Rebuilt on every call, so sessions that are no longer gone lose
            // their mark.
            Map<ProxySessions.Session, Long> stillGone = new IdentityHashMap<>();

            // Iterates a copy, so quit can remove sessions during the loop.
            for (ProxySessions.Session session : sessions.all()) {
                if (!gone.test(session)) {
                    continue;
                }
                Long since = goneSince.get(session);
                if (since == null) {
                    // First sighting: the session is marked now, and no leave is reported yet.
                    stillGone.put(session, now);
                } else if (now - since >= ORPHAN_AFTER_MILLIS) {
                    quit(session);
                    swept++;
                } else {
                    // Keeps the original mark, so the waiting time keeps counting from the first
                    // sighting.
                    stillGone.put(session, since);
                }
            }
            // Sessions that were reported, or found no longer gone, are not carried over.
            goneSince = stillGone;
        }
        return swept;
    }

    /**
     * Reported inside the same lock as the decision made about it, so that a
     * sweep's leave cannot reach the sink after a reconnect's join.
     */
    private void quit(ProxySessions.Session session) {
        try {
            sink.quit(session.name());
        } catch (RuntimeException failure) {
            failed("Could not report that " + session.name() + " left", failure);
        } finally {
            // Runs even when the sink throws, so one failing report cannot leave the session in
            // place to be reported again on every sweep.
            sessions.forget(session);
        }
    }

    private void failed(String what, RuntimeException failure) {
        // The first failure after a quiet stretch is reported immediately,
        // later ones are counted until the next warning is due.
        long now = clock.getAsLong();
        // With warnings every ten minutes, a first failure at 0 is written, failures at one and
        // two minutes are only counted, and one at ten minutes is written with "(2 more since the
        // last warning)".
        if (warned && now - lastWarning < WARN_EVERY_MILLIS) {
            suppressed++;
            return;
        }
        String more = suppressed > 0
                ? " (" + suppressed + " more since the last warning)" : "";
        warned = true;
        lastWarning = now;
        suppressed = 0;

        warn.accept("MC-Sync: " + what + ": " + failure + more
                + "; further failures are logged at most every ten minutes.");
    }
}
