/*
 * Builds VelocityPlatformAdapter by hand over StandInProxy on a temporary folder. The adapter gets
 * its own ProxySessions and the DiscordChatMutes of a McSyncCommon made from the same adapter.
 * Tests edit mc-sync.properties and call reload, connect players through the proxy and capture
 * what they print with printed, and check command outcomes, player context and the status JSON.
 */
package eu.mc.sync.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velocitypowered.api.command.CommandResult;
import com.velocitypowered.api.proxy.ProxyServer;

import eu.mc.sync.config.TokenSave;
import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.services.batch.QueueSettings;
import eu.mc.sync.logic.services.console.LogTap;
import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.platform.CommandOutcome;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import standin.StandInProxy;

class VelocityPlatformAdapterTest {

    @TempDir
    Path folder;
    private Path file;
    private ProxyServer proxy;
    private final ProxySessions sessions = new ProxySessions();
    private VelocityPlatformAdapter adapter;
    private DiscordChatMutes mutes;

    @BeforeEach
    void start() throws Exception {
        // The three bytes 1, 2, 3 make up the icon that serverIcon returns as base64 AQID.
        Files.write(folder.resolve("server-icon.png"), new byte[] {1, 2, 3});
        proxy = StandInProxy.start(folder);
        Path data = folder.resolve("plugins/mc-sync");
        file = data.resolve("mc-sync.properties");
        adapter = new VelocityPlatformAdapter(proxy, LoggerFactory.getLogger("test"), data, sessions);
        // McSyncCommon needs the adapter before its mutes exist, so the mutes are handed back
        // afterwards through setMutes.
        mutes = new McSyncCommon(adapter).mutes();
        adapter.setMutes(mutes);
    }

    /** What the action prints, sorted by line. */
    static String printed(Runnable action) {
        // System.out is swapped for a buffer and restored in finally, even if the action throws;
        // the proxy's players print through it.
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(original);
        }
        // Lines are sorted because players come from a ConcurrentHashMap, whose order is not
        // fixed.
        return String.join("\n", buffer.toString().lines().sorted().toList());
    }

    @Test
    void settingsComeFromTheFileAndDevModeTurnsDebugOn() throws Exception {
        assertTrue(Files.readString(file).contains("# Token of this proxy at the sync service.\napi-token=\n"));
        assertEquals("denylist", adapter.getCommandMode());
        Files.writeString(file, "api-token=abc\ndev-mode=true\nupdate-mode=off\ncommand-mode=allowlist\n"
                + "allowed-commands=glist\ndenied-commands=op\ndeny-defaults=false\nperformance-report=false\n"
                + "error-report=false\nqueue-interval-seconds=7\nqueue-batch-size=9\n");
        List<String> lines = new CopyOnWriteArrayList<>();
        // The tap catches logDebug output only after reload has read dev-mode=true, so "before" is
        // dropped while debug is still off.
        try (LogTap tap = LogTap.attach((logger, thread, millis, message) -> lines.add(message))) {
            adapter.logDebug("before");
            adapter.reload();
            adapter.logDebug("after");
        }
        assertEquals(List.of("after"), lines);
        // queue-interval-seconds=7 and queue-batch-size=9 become QueueSettings(7, 9).
        assertEquals(List.of("abc", "off", "allowlist", "glist", "op", new QueueSettings(7, 9)),
                List.of(adapter.getApiToken(), adapter.getUpdateMode(), adapter.getCommandMode(),
                        adapter.getAllowedCommands(), adapter.getDeniedCommands(), adapter.getQueueSettings()));
        assertFalse(adapter.isDenyDefaultsEnabled() || adapter.isPerformanceReportEnabled()
                || adapter.isErrorReportEnabled());
    }

    @Test
    void tokenIsSavedIntoTheFileKeepingTheOtherLines() throws Exception {
        List<String> expected = Files.readAllLines(file);
        // The expected lines are the file with only the token line changed, so comments and order
        // must survive the save.
        expected.set(expected.indexOf("api-token="), "api-token=new");
        assertTrue(adapter.saveApiToken("new").isSaved());
        assertEquals(expected, Files.readAllLines(file));
        assertEquals("new", adapter.getApiToken());

        Files.delete(file);
        // A directory at the file's path makes the save fail. The reason names the path, and the
        // token saved earlier stays in effect.
        Files.createDirectory(file);
        TokenSave failed = adapter.saveApiToken("newer");
        assertTrue(failed.reason().contains(file.toString()));
        assertEquals("new", adapter.getApiToken());
    }

    @Test
    void broadcastsSkipSkippedAndMutedPlayers() {
        proxy.connect("Alice", "hub");
        proxy.connect("Bob", "hub");
        proxy.connect("Carol", "pvp");
        // Once muted as BOB, Bob gets nothing, and Carol is skipped only for the first broadcast.
        // The unreadable component returns false and prints nothing, which leaves three sorted
        // lines.
        mutes.mute("BOB");
        assertEquals("[Alice] Hi\n[Alice] Yo\n[Carol] Yo", printed(() -> {
            adapter.broadcast("§aHi", Set.of("Carol"));
            assertTrue(adapter.broadcastComponent("{\"text\":\"Yo\"}", Set.of()));
            assertFalse(adapter.broadcastComponent("{bad", Set.of()));
        }));
    }

    @Test
    void playerContextComesFromTheSessionsThenTheProxy() {
        UUID uuid = UUID.randomUUID();
        // The session says lobby while the proxy says hub, and the session wins even when the name
        // is looked up in lower case. Bob has no session, so his UUID and server come from the
        // proxy, and an unknown name gives an empty map.
        sessions.connected(uuid, "Alice", "lobby", new Object());
        proxy.connect("Alice", "hub");
        proxy.connect("Bob", "pvp");
        assertEquals(Map.of("uuid", uuid.toString(), "server", "lobby"), adapter.playerContext("alice"));
        assertEquals(Map.of("uuid", proxy.getPlayer("Bob").get().getUniqueId().toString(), "server", "pvp"),
                adapter.playerContext("Bob"));
        assertEquals(Map.of(), adapter.playerContext("nobody"));
    }

    @Test
    void statusHasTheSortedNamesAndPerformanceOnlyWhileOn() throws Exception {
        for (String name : Arrays.asList("bob", "Alice", "carl")) {
            proxy.connect(name, "hub");
        }
        JsonObject status = JsonParser.parseString(adapter.serverStatus()).getAsJsonObject();
        // Memory figures vary, so performance is removed after checking that memoryMax is
        // positive, and the rest is compared exactly; motd, version and maxPlayers come from the
        // proxy.
        assertTrue(status.remove("performance").getAsJsonObject().get("memoryMax").getAsLong() > 0);
        assertEquals("{\"motd\":\"A Velocity Server\",\"version\":\"Velocity stand-in 1.0\",\"players\":3,"
                + "\"maxPlayers\":500,\"names\":[\"Alice\",\"bob\",\"carl\"]}",
                status.toString());
        // Overwriting the file with only this line and reloading leaves performance out of the
        // status.
        Files.writeString(file, "performance-report=false");
        adapter.reload();
        assertFalse(adapter.serverStatus().contains("performance"));
        assertEquals("data:image/png;base64,AQID", adapter.serverIcon());
    }

    @Test
    void consoleCommandsReturnTheirLoggedOutput() {
        proxy.connect("Alice", "hub");
        // glist's colored console output comes back as plain text, and an unknown command fails
        // with a fixed message.
        assertEquals(CommandOutcome.of(true, "1 player(s) online: Alice"), adapter.executeConsoleCommand("glist"));
        assertEquals(CommandOutcome.of(false, "unknown command on the proxy"), adapter.executeConsoleCommand("nope"));
    }

    @Test
    void outcomeOfKnownAndUnknownCommands() {
        // Traced cases: no completion flag gives false with the text, and true with no event
        // result gives true. SYNTAX_ERROR or EXCEPTION turn even a true completion into a failure.
        assertEquals(CommandOutcome.of(false, "Unknown."), VelocityPlatformAdapter.outcome(null, null, "Unknown."));
        assertEquals(CommandOutcome.of(true, "done"), VelocityPlatformAdapter.outcome(true, null, "done"));
        assertFalse(VelocityPlatformAdapter.outcome(true, CommandResult.SYNTAX_ERROR, "").success());
        assertFalse(VelocityPlatformAdapter.outcome(true, CommandResult.EXCEPTION, "").success());
    }
}
