package eu.mc.sync.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ProxyListenerTest {

    private final ProxySessions sessions = new ProxySessions();
    private final List<String> reports = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();
    /**
     * A one-element array so the clock lambda reads whatever value the test sets later.
     */
    private final long[] now = {0};
    /**
     * While true, the sink throws on every report, to drive the warning path.
     */
    private boolean failing;
    /**
     * The sink turns each callback into a text line in reports, so the tests can compare whole
     * sequences of events.
     */
    private final ProxyListener listener = new ProxyListener(sessions, new ProxyListener.Sink() {
        @Override
        public void join(String name, Map<String, String> context) {
            report("join " + name + " " + context);
        }

        @Override
        public void switched(String name, String uuid, String from, String to) {
            report("switch " + name + " " + from + " " + to);
        }

        @Override
        public void quit(String name) {
            report("quit " + name);
        }
    }, warnings::add, () -> now[0]);

    private final UUID uuid = UUID.fromString("00000000-0000-0000-0000-000000000001");
    private final Object connection = new Object();

    private void report(String line) {
        if (failing) {
            throw new IllegalStateException("down");
        }
        reports.add(line);
    }

    @Test
    void reportsJoinSwitchAndQuitOfActiveConnections() {
        // Ghost's activity check returns false, so nothing is reported for Ghost.
        listener.connected(new Object(), () -> false, uuid, "Ghost", "hub");
        listener.connected(connection, () -> true, uuid, "Alice", "hub");
        // Connecting again to the same server reports nothing. Only the move to pvp on the next
        // line gives a switch.
        listener.connected(connection, () -> true, uuid, "Alice", "hub");
        listener.connected(connection, () -> true, uuid, "Alice", "pvp");
        // A disconnect from a different connection object is ignored, and only the matching one
        // reports the quit.
        listener.disconnected(new Object(), uuid);
        listener.disconnected(connection, uuid);
        assertEquals(List.of("join Alice {uuid=" + uuid + ", server=hub}", "switch Alice hub pvp", "quit Alice"),
                reports);
    }

    @Test
    void sinkFailuresAreWarnedAtMostEveryTenMinutes() {
        failing = true;
        // The first failure is warned at time 0. The failures at 60 000 for the switch and the
        // quit are only counted.
        listener.connected(connection, () -> true, uuid, "Alice", "hub");
        now[0] = 60_000;
        listener.connected(connection, () -> true, uuid, "Alice", "pvp");
        listener.disconnected(connection, uuid);
        // The session is dropped on quit even though the sink failed.
        assertEquals(0, sessions.size());
        // The next failure, at WARN_EVERY_MILLIS, brings the second warning, which reports the two
        // counted failures.
        now[0] = ProxyListener.WARN_EVERY_MILLIS;
        listener.connected(connection, () -> true, uuid, "Alice", "hub");
        assertEquals(2, warnings.size());
        assertTrue(warnings.get(0).startsWith("MC-Sync: Could not report Alice on hub: "));
        assertTrue(warnings.get(1).contains("(2 more since the last warning)"));
    }

    @Test
    void sweepReportsASessionOnlyOnceSeenGoneLongEnough() {
        listener.connected(connection, () -> true, uuid, "Alice", "hub");
        // A sweep predicate returning true means the session is seen gone. The false at 30 000
        // resets that, so the time counts from 60 000 rather than from 0.
        assertEquals(0, listener.sweep(session -> true));
        now[0] = 30_000;
        assertEquals(0, listener.sweep(session -> false));
        now[0] = 60_000;
        assertEquals(0, listener.sweep(session -> true));
        // One millisecond short of ORPHAN_AFTER_MILLIS after 60 000 still reports nothing. The
        // next millisecond reports one quit and empties the sessions.
        now[0] = 60_000 + ProxyListener.ORPHAN_AFTER_MILLIS - 1;
        assertEquals(0, listener.sweep(session -> true));
        now[0]++;
        assertEquals(1, listener.sweep(session -> true));
        assertEquals("quit Alice", reports.get(reports.size() - 1));
        assertEquals(0, sessions.size());
    }
}
