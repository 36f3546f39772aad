/*
 * Runs the plug-in inside StandInProxy against a StandInService that accepts token "t" and puts
 * each line it receives into received, while a LogTap collects log messages. Each test writes
 * mc-sync.properties, starts the proxy, moves players or offers tasks, and then reads what was
 * synced. next waits for one line, and answer offers a task and skips event lines until that
 * task's result arrives. Teardown fires ProxyShutdownEvent before stopping the service and closing
 * the tap.
 */
package eu.mc.sync.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.proxy.ProxyServer;

import eu.mc.sync.logic.services.console.LogTap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInProxy;
import standin.StandInService;

/** The plug-in in the stand-in proxy, synced with the service stand-in. */
class ServiceLinkTest {

    /**
     * A one-second interval lets queued events reach the service well inside the ten seconds next
     * waits, and the token matches the one the service is built with.
     */
    private static final String SYNC_EVERY_SECOND = "api-token=t\nqueue-interval-seconds=1\n";

    @TempDir
    Path folder;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final List<String> logged = new CopyOnWriteArrayList<>();
    private LogTap tap;
    private StandInService service;
    private ProxyServer proxy;

    @BeforeEach
    void startService() throws Exception {
        // The URL below is built from service.port() rather than the 0 passed here, and
        // received::add collects every line the service gets.
        service = new StandInService(0, "t", received::add);
        // This is set during setup, so it is in place before any test calls StandInProxy.start.
        System.setProperty("mcsync.api", "http://localhost:" + service.port());
        tap = LogTap.attach((logger, thread, millis, message) -> logged.add(message));
    }

    @AfterEach
    void stop() {
        // proxy is still null when a test fails before starting it; otherwise the plug-in gets its
        // shutdown before the service it talks to goes away.
        if (proxy != null) {
            proxy.getEventManager().fire(new ProxyShutdownEvent());
        }
        service.stop();
        tap.close();
    }

    private void start(String settings) throws Exception {
        // The settings are written before the proxy starts, so the plug-in's first load reads
        // them.
        Path file = folder.resolve("plugins/mc-sync/mc-sync.properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file, settings);
        proxy = StandInProxy.start(folder);
    }

    private JsonObject next() throws InterruptedException {
        String line = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(line, "nothing reached the service");
        return JsonParser.parseString(line).getAsJsonObject();
    }

    /** The result of the task, skipping the events that came before it. */
    private JsonObject answer(String task) throws InterruptedException {
        service.offer(task);
        JsonObject result = next();
        // Events queued by earlier connects come ahead of the task's result, and only the result
        // carries success.
        while (!result.has("success")) {
            result = next();
        }
        return result;
    }

    private void assertResult(String expected, JsonObject result) {
        // The id differs per task, so it is dropped before the string comparison.
        result.remove("id");
        assertEquals(expected, result.toString());
    }

    @Test
    void firstStartWritesTheSettingsAndWithoutTokenSendsNothing() throws Exception {
        proxy = StandInProxy.start(folder);
        assertTrue(Files.readString(folder.resolve("plugins/mc-sync/mc-sync.properties")).contains("api-token=\n"));
        assertTrue(logged.stream().anyMatch(line -> line.startsWith("MC-Sync: no api-token is set")));
        proxy.connect("Alice", "hub");
        assertNull(received.poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    void joinsSwitchesAndQuitsReachTheService() throws Exception {
        start(SYNC_EVERY_SECOND);
        proxy.connect("Alice", "hub");
        proxy.connect("Alice", "pvp");
        proxy.connect("Alice", "pvp");
        proxy.disconnect("Alice");
        // The first line is the join, whose context carries the UUID expected in the switch line.
        // The repeated connect to pvp adds nothing, so the switch and the quit follow.
        String uuid = next().getAsJsonObject("context").get("uuid").getAsString();
        assertEquals("{\"type\":\"switch\",\"name\":\"Alice\",\"uuid\":\"" + uuid + "\",\"from\":\"hub\",\"to\":\"pvp\"}",
                next().toString());
        assertEquals("{\"type\":\"quit\",\"name\":\"Alice\"}", next().toString());
    }

    @Test
    void chatReachesThePlayersNotSkippedNorMuted() throws Exception {
        start(SYNC_EVERY_SECOND);
        for (String name : List.of("Alice", "Bob", "Carol")) {
            proxy.connect(name, "hub");
        }
        // bob is muted by a lowercase name and Carol is skipped, so only Alice prints, and printed
        // sorts what it captures.
        answer("{\"type\":\"mute\",\"name\":\"bob\"}");
        assertEquals("[Alice] Hi", VelocityPlatformAdapterTest.printed(() -> {
            try {
                assertResult("{\"success\":true,\"output\":\"\"}",
                        answer("{\"type\":\"chat\",\"text\":\"§aHi\",\"skip\":[\"Carol\"]}"));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }));
        // The chat is also logged with a [Discord] prefix, keeping the § color code.
        assertTrue(logged.contains("[Discord] §aHi"));
        answer("{\"type\":\"unmute\",\"name\":\"BOB\"}");
        // An unreadable component makes the chat task fail instead of printing.
        assertResult("{\"success\":false,\"output\":\"the component could not be read\"}",
                answer("{\"type\":\"chat\",\"component\":\"{nope\"}"));
    }

    @Test
    void commandsComeBackWithOutputAndSuccess() throws Exception {
        start(SYNC_EVERY_SECOND);
        proxy.connect("Alice", "hub");
        // glist output comes back with its § color codes removed, and any argument gives the usage
        // line with success false.
        assertResult("{\"success\":true,\"output\":\"1 player(s) online: Alice\"}",
                answer("{\"type\":\"command\",\"command\":\"glist\"}"));
        assertResult("{\"success\":false,\"output\":\"Usage: /glist\"}",
                answer("{\"type\":\"command\",\"command\":\"glist all\"}"));
        assertResult("{\"success\":false,\"output\":\"command not allowed\"}",
                answer("{\"type\":\"command\",\"command\":\"/stop\"}"));
    }

    @Test
    void statusPlayerAndTokenTasks() throws Exception {
        start(SYNC_EVERY_SECOND);
        proxy.connect("Alice", "hub");
        JsonObject status = answer("{\"type\":\"status\"}");
        // status holds a JSON string that is parsed a second time. The icon is empty because this
        // folder has no server-icon.png.
        assertEquals(1, JsonParser.parseString(status.get("status").getAsString()).getAsJsonObject()
                .get("players").getAsInt());
        assertEquals("", status.get("icon").getAsString());
        assertEquals("hub", answer("{\"type\":\"player\",\"name\":\"alice\"}").getAsJsonObject("context")
                .get("server").getAsString());
        assertResult("{\"success\":true,\"output\":\"token saved\"}", answer("{\"type\":\"token\",\"token\":\"u\"}"));
        // The service takes only the new token now, so this answer shows the next sync carries it.
        assertResult("{\"success\":true,\"output\":\"\"}", answer("{\"type\":\"mute\",\"name\":\"x\"}"));
    }

    @Test
    void unknownAndFailingTasksAreAnsweredAsFailed() throws Exception {
        start(SYNC_EVERY_SECOND);
        assertResult("{\"success\":false,\"output\":\"unknown task type dance\"}", answer("{\"type\":\"dance\"}"));
        // mute without a name fails with a NullPointerException, which is reported as the output
        // of a failed result. The next line carries the same id as that result.
        JsonObject failed = answer("{\"type\":\"mute\"}");
        assertTrue(failed.get("output").getAsString().startsWith("java.lang.NullPointerException"));
        assertEquals(failed.get("id"), next().get("id"));
    }

    @Test
    void refusedSyncKeepsItsEvents() throws Exception {
        start("api-token=wrong\nqueue-interval-seconds=1\n");
        proxy.connect("Alice", "hub");
        // This waits up to 100 times 100 ms for the plug-in to log that the token was refused.
        for (int i = 0; i < 100 && logged.stream().noneMatch(line -> line.contains("api-token was refused")); i++) {
            Thread.sleep(100);
        }
        int port = service.port();
        service.stop();
        // A service on the same port that accepts "wrong" then still receives the join, showing
        // that the refused sync kept it.
        service = new StandInService(port, "wrong", received::add);
        assertEquals("join", next().get("type").getAsString());
    }

    @Test
    void shutdownSendsWhatIsQueuedOnce() throws Exception {
        // A sixty-second interval keeps the timer from sending during the test, so only the
        // shutdown sends the queued join, and the second shutdown sends nothing within half a
        // second.
        start("api-token=t\nqueue-interval-seconds=60\n");
        proxy.connect("Alice", "hub");
        proxy.getEventManager().fire(new ProxyShutdownEvent());
        assertEquals("join", next().get("type").getAsString());
        proxy.getEventManager().fire(new ProxyShutdownEvent());
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
    }
}
