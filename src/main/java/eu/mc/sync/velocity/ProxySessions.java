/*
 * Holds the current session for each online player, keyed by UUID and tied to the connection
 * object that opened it. connected turns each connection event into a JOIN, SWITCH or NONE
 * transition and keeps the table current, while leaving and forget let a caller check ownership
 * first and remove the session later. Ownership is decided by reference identity of the connection
 * object. The map is concurrent, and sessions are either replaced whole or changed only in their
 * volatile server field.
 */
package eu.mc.sync.velocity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One session per player {@link UUID}, owned by the connection that created
 * it.
 *
 * <p>Only the owning connection can end a session. A connection event from a
 * different connection replaces the session; a disconnect of a different
 * connection is ignored.
 */
public final class ProxySessions {

    public enum Kind {
        /** No session for this player existed: a real join. */
        JOIN,
        /** The player changed servers. */
        SWITCH,
        /** The server did not change: ignored. */
        NONE
    }

    /** What a connection event means for the project. */
    public static final class Transition {
        private final Kind kind;
        /**
         * Null for a JOIN, since there was no previous server.
         */
        private final String from;
        private final String to;

        Transition(Kind kind, String from, String to) {
            this.kind = kind;
            this.from = from;
            this.to = to;
        }

        public Kind kind() {
            return kind;
        }

        public String from() {
            return from;
        }

        public String to() {
            return to;
        }
    }

    public static final class Session {
        private final UUID uuid;
        private final String name;
        private final Object connection;
        /**
         * The only field that changes after creation, updated in place when the owning connection
         * moves servers.
         */
        private volatile String server;

        Session(UUID uuid, String name, String server, Object connection) {
            this.uuid = uuid;
            this.name = name;
            this.server = server;
            this.connection = connection;
        }

        public Object connection() {
            return connection;
        }

        public UUID uuid() {
            return uuid;
        }

        public String name() {
            return name;
        }

        public String server() {
            return server;
        }
    }

    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    /**
     * Opens the session if none exists yet, replaces one owned by another
     * connection, or records the new server on the owning connection.
     */
    public Transition connected(UUID uuid, String name, String server, Object connection) {
        Session current = sessions.get(uuid);
        if (current == null) {
            sessions.put(uuid, new Session(uuid, name, server, connection));
            return new Transition(Kind.JOIN, null, server);
        }

        String from = current.server;
        // A different connection replaces the session outright, so that connection now owns it and
        // the old one's disconnect no longer matches in leaving.
        if (current.connection != connection) {
            sessions.put(uuid, new Session(uuid, name, server, connection));
        } else {
            current.server = server;
        }
        // Null-safe comparison; moving from hub to hub is NONE, from hub to survival is SWITCH
        // with from hub and to survival, whether or not the session was just replaced.
        if (from == null ? server == null : from.equals(server)) {
            return new Transition(Kind.NONE, from, server);
        }
        return new Transition(Kind.SWITCH, from, server);
    }

    /**
     * The session the connection owns, or {@code null} if the disconnect
     * belongs to a connection that does not own the session.
     */
    public Session leaving(UUID uuid, Object connection) {
        Session session = sessions.get(uuid);
        // Only looks up the session; removal is left to forget, after the departure has been
        // reported.
        return session != null && session.connection == connection ? session : null;
    }

    /**
     * Removes the session unless it has meanwhile been replaced by another
     * one.
     */
    public void forget(Session session) {
        // Removes only if the map still holds this exact session object, so a session that
        // replaced it under the same UUID survives.
        sessions.remove(session.uuid, session);
    }

    /** A snapshot: callers iterate while reporting departures. */
    public List<Session> all() {
        // A copy, so removals during a caller's loop cannot disturb the iteration.
        return new ArrayList<>(sessions.values());
    }

    public Session byName(String name) {
        if (name == null) {
            return null;
        }
        for (Session session : sessions.values()) {
            // The first case-insensitive match wins; the order is that of the map's values.
            if (session.name.equalsIgnoreCase(name)) {
                return session;
            }
        }
        return null;
    }

    public int size() {
        return sessions.size();
    }
}
