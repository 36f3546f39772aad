/*
 * Exercises ProxySessions for one UUID across two connection objects. connected reports JOIN for
 * the first server, SWITCH with from and to when the server changes, and NONE when it stays the
 * same. byName matches "ALICE" to "Alice". leaving answers only for the connection object the
 * session currently holds. Sessions leave the map only through forget, so size reaches zero once
 * both leaving results are forgotten.
 */
package eu.mc.sync.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class ProxySessionsTest {

    private final ProxySessions sessions = new ProxySessions();
    private final UUID uuid = UUID.randomUUID();
    private final Object first = new Object();
    private final Object second = new Object();

    @Test
    void joinSwitchAndUnchangedServer() {
        assertEquals(ProxySessions.Kind.JOIN, sessions.connected(uuid, "Alice", "hub", first).kind());
        ProxySessions.Transition moved = sessions.connected(uuid, "Alice", "survival", first);
        assertEquals(ProxySessions.Kind.SWITCH, moved.kind());
        assertEquals("hub", moved.from());
        assertEquals("survival", moved.to());
        assertEquals(ProxySessions.Kind.NONE, sessions.connected(uuid, "Alice", "survival", first).kind());
        assertEquals("survival", sessions.byName("ALICE").server());
    }

    @Test
    void newerConnectionTakesOverAndStaleDisconnectIsIgnored() {
        sessions.connected(uuid, "Alice", "hub", first);
        // The session returned here is not forgotten yet, and reconnecting with second on the same
        // server below gives NONE rather than JOIN.
        ProxySessions.Session old = sessions.leaving(uuid, first);
        assertEquals(ProxySessions.Kind.NONE, sessions.connected(uuid, "Alice", "hub", second).kind());
        assertNull(sessions.leaving(uuid, first));
        // Forgetting the older session keeps the one now held for second, as the next leaving call
        // still finds it.
        sessions.forget(old);
        assertSame(second, sessions.leaving(uuid, second).connection());
        sessions.forget(sessions.leaving(uuid, second));
        assertEquals(0, sessions.size());
    }
}
