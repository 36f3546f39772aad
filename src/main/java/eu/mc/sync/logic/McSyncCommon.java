/*
 * The platform-independent part of the plug-in. Joins, switches and quits are queued and sent to the
 * sync service every queue-interval-seconds (POST {mcsync.api}/sync); the tasks in its answer are run
 * through the platform adapter and answered in the next sync. A failed sync keeps what it was to send.
 */
package eu.mc.sync.logic;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.mc.sync.config.TokenSave;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * init starts a single timer thread that calls sync, and the platform's connection handlers add
 * events to a shared queue. Each sync posts up to batch-size queued events, together with the
 * answers and errors collected since the last successful sync. Only a 200 answer removes what was
 * sent; after that, the tasks in the answer are run and their answers wait in results for the
 * following sync.
 */
public final class McSyncCommon {

    /** Denied in every command mode while deny-defaults is on. */
    private static final Set<String> DEFAULT_DENIED =
            Set.of("stop", "end", "shutdown", "restart", "reload", "op", "deop");

    private final PlatformAdapter platform;
    private final DiscordChatMutes mutes = new DiscordChatMutes();
    /**
     * Read once, when the object is built: the mcsync.api system property, or the local default,
     * with "/sync" appended.
     */
    private final URI syncUri = URI.create(System.getProperty("mcsync.api", "http://localhost:8765") + "/sync");
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final Gson gson = new Gson();
    /** Filled by the connection events' threads, emptied only by sync. */
    private final Queue<JsonObject> events = new ConcurrentLinkedQueue<>();
    /** Answers and errors of tasks, for the next sync; touched only inside sync. */
    private final JsonArray results = new JsonArray();
    /**
     * Filled only by run when error-report is on. It is sent and cleared together with results.
     */
    private final JsonArray errors = new JsonArray();
    /**
     * Stays null when init returns early for lack of a token. shutdown uses that null to skip the
     * final sync.
     */
    private ScheduledExecutorService timer;

    public McSyncCommon(PlatformAdapter platform) {
        this.platform = platform;
    }

    public DiscordChatMutes mutes() {
        return mutes;
    }

    /**
     * With no token, no timer is started and nothing is sent. The on* methods keep adding to
     * events, which then only grows.
     */
    public void init() {
        if (platform.getApiToken().isEmpty()) {
            platform.logWarning("MC-Sync: no api-token is set, so nothing is synced. Set it in "
                    + new File(platform.dataDirectory(), "mc-sync.properties") + " and restart the proxy.");
            return;
        }
        // A daemon thread so it does not keep the JVM alive. With a single thread, timed syncs
        // never overlap.
        timer = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "MC-Sync");
            thread.setDaemon(true);
            return thread;
        });
        long interval = platform.getQueueSettings().intervalSeconds();
        // A fixed delay counts from the end of the previous sync, so a slow request (up to 30 s)
        // pushes the next one back instead of stacking runs. The first sync comes one interval
        // after init.
        timer.scheduleWithFixedDelay(this::sync, interval, interval, TimeUnit.SECONDS);
        platform.logInfo("MC-Sync: syncing with " + syncUri + " every " + interval + " s.");
    }

    public void onJoin(PlayerJoinEvent join) {
        JsonObject event = event("join", join.name());
        // The join context map is serialized as a nested JSON object, for example
        // {"uuid":"…","server":"hub"}.
        event.add("context", gson.toJsonTree(join.context()));
        events.add(event);
    }

    public void onServerSwitch(String name, String uuid, String from, String to) {
        JsonObject event = event("switch", name);
        event.addProperty("uuid", uuid);
        event.addProperty("from", from);
        event.addProperty("to", to);
        events.add(event);
    }

    public void onQuit(PlayerQuitEvent quit) {
        events.add(event("quit", quit.name()));
    }

    /** Stops the timer, then sends what is still queued in one last sync. */
    public void shutdown() {
        // timer.shutdown stops future runs but does not interrupt a running one. Because sync is
        // synchronized, the final call waits for that run to finish. The last sync sends at most
        // one batch, and the answers to tasks it receives are never sent.
        if (timer != null) {
            timer.shutdown();
            sync();
        }
    }

    private static JsonObject event(String type, String name) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.addProperty("name", name);
        return event;
    }

    /**
     * synchronized so the timer's run and the call from shutdown cannot interleave over results
     * and errors.
     */
    synchronized void sync() {
        // Peeks at up to batchSize events from the head without removing them. With 250 queued and
        // a batch size of 100, the first 100 are sent and 150 wait. Events added meanwhile go to
        // the tail, and only sync removes events, so polling batch.size() times later takes
        // exactly the ones sent.
        List<JsonObject> batch = events.stream().limit(platform.getQueueSettings().batchSize()).toList();
        JsonObject body = new JsonObject();
        body.add("events", gson.toJsonTree(batch));
        // The same JsonArray objects are placed in the body. They are serialized by toString
        // before they are cleared below.
        body.add("results", results);
        body.add("errors", errors);
        HttpResponse<String> response;
        try {
            response = http.send(HttpRequest.newBuilder(syncUri).timeout(Duration.ofSeconds(30))
                    .header("Authorization", "Bearer " + platform.getApiToken())
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            // Covers connection failures and timeouts. Nothing has been removed, so the same
            // events, results and errors go out again with the next sync.
            platform.logWarning("MC-Sync: could not reach " + syncUri + " (" + e + "); trying again with the next sync.");
            return;
        } catch (InterruptedException e) {
            // Restores the interrupt flag and drops this sync, keeping all pending data.
            Thread.currentThread().interrupt();
            return;
        }
        // Any status other than 200, including 401, keeps everything for the next sync, just like
        // a network failure.
        if (response.statusCode() != 200) {
            platform.logWarning("MC-Sync: the service answered " + response.statusCode()
                    + (response.statusCode() == 401 ? ", the api-token was refused" : "")
                    + "; trying again with the next sync.");
            return;
        }
        platform.logDebug("MC-Sync: sent " + batch.size() + " events and " + results.size() + " results.");
        batch.forEach(sent -> events.poll());
        // asList gives a live view of the array, so clear empties results in place. Answers from
        // this sync's tasks are then added to the emptied array.
        results.asList().clear();
        errors.asList().clear();
        try {
            // Runs only after a 200 answer has been accounted for. An answer that is not a JSON
            // object, or whose tasks are not an array of objects, throws and is logged. Answers of
            // tasks that ran before the failure stay in results.
            JsonElement tasks = JsonParser.parseString(response.body()).getAsJsonObject().get("tasks");
            if (tasks != null) {
                tasks.getAsJsonArray().forEach(task -> results.add(run(task.getAsJsonObject())));
            }
        } catch (RuntimeException e) {
            platform.logWarning("MC-Sync: could not read the service's answer", e);
        }
    }

    /** Runs one task and gives its answer: id, success, output and the task's own fields. */
    private JsonObject run(JsonObject task) {
        JsonObject result = new JsonObject();
        result.add("id", task.get("id"));
        try {
            // text throws when a key is missing or not a primitive. The catch below turns that
            // into a failed result rather than stopping the other tasks.
            String type = text(task, "type");
            boolean success = true;
            String output = "";
            switch (type) {
                case "command" -> {
                    String command = text(task, "command");
                    // A command refused by allowed is never passed to the platform. It is answered
                    // as failed, with the reason as output.
                    CommandOutcome outcome = allowed(command)
                            ? platform.executeConsoleCommand(command) : CommandOutcome.failed("command not allowed");
                    success = outcome.success();
                    output = outcome.output();
                }
                case "chat" -> {
                    Set<String> skip = new HashSet<>();
                    if (task.has("skip")) {
                        task.getAsJsonArray("skip").forEach(name -> skip.add(name.getAsString()));
                    }
                    // A "text" field takes precedence over "component". A plain-text broadcast
                    // always counts as a success.
                    String shown = task.has("text") ? text(task, "text") : null;
                    if (shown != null) {
                        platform.broadcast(shown, skip);
                    } else {
                        JsonElement component = task.get("component");
                        // The component may arrive as a string holding component JSON, or as an
                        // inline JSON object, which is turned back into text.
                        shown = component.isJsonPrimitive() ? component.getAsString() : component.toString();
                        success = platform.broadcastComponent(shown, skip);
                        output = success ? "" : "the component could not be read";
                    }
                    // The proxy's broadcast reaches players only, so the console gets the text here.
                    if (success && !platform.broadcastReachesConsole()) {
                        platform.logInfo("[Discord] " + shown);
                    }
                }
                // mute and unmute keep the defaults of success true and empty output.
                case "mute" -> mutes.mute(text(task, "name"));
                case "unmute" -> mutes.unmute(text(task, "name"));
                case "status" -> {
                    // status and icon are added beside success and output in the same result
                    // object.
                    result.addProperty("status", platform.serverStatus());
                    result.addProperty("icon", platform.serverIcon());
                }
                case "player" -> result.add("context", gson.toJsonTree(platform.playerContext(text(task, "name"))));
                case "token" -> {
                    TokenSave save = platform.saveApiToken(text(task, "token"));
                    success = save.isSaved();
                    output = success ? "token saved" : save.reason();
                }
                // An unknown type is answered as failed, naming the type. Nothing is thrown.
                default -> {
                    success = false;
                    output = "unknown task type " + type;
                }
            }
            result.addProperty("success", success);
            result.addProperty("output", output);
        } catch (RuntimeException e) {
            platform.logWarning("MC-Sync: task " + task + " failed", e);
            result.addProperty("success", false);
            result.addProperty("output", e.toString());
            if (platform.isErrorReportEnabled()) {
                JsonObject error = new JsonObject();
                error.add("id", task.get("id"));
                error.addProperty("error", e.toString());
                errors.add(error);
            }
        }
        return result;
    }

    private static String text(JsonObject task, String key) {
        return task.get(key).getAsString();
    }

    /** Checks the command's first word (lower case, without a leading slash) against the command settings. */
    boolean allowed(String command) {
        // Only the first whitespace-separated word counts, so "/KICK bob" is checked as "kick".
        String name = commandName(command.trim().split("\\s+")[0]);
        String mode = platform.getCommandMode();
        // "off" refuses everything. Any mode other than "allowlist", a misspelling included, falls
        // through to the denylist branch. Modes are compared case-sensitively.
        if (mode.equals("off") || platform.isDenyDefaultsEnabled() && DEFAULT_DENIED.contains(name)) {
            return false;
        }
        // For example, with denylist and "Kick, /ban", the denied set is {kick, ban}: "ban x" is
        // refused and "glist all" is allowed.
        return mode.equals("allowlist") ? names(platform.getAllowedCommands()).contains(name)
                : !names(platform.getDeniedCommands()).contains(name);
    }

    /** The comma-separated command names, in lower case and without a leading slash. */
    private static Set<String> names(String list) {
        // Blank entries are skipped, so an empty setting or "a,,b" adds no empty name.
        Set<String> names = new HashSet<>();
        for (String entry : list.split(",")) {
            String name = entry.trim();
            if (!name.isEmpty()) {
                names.add(commandName(name));
            }
        }
        return names;
    }

    /** The name in lower case, without a leading slash. */
    private static String commandName(String word) {
        String name = word.toLowerCase(Locale.ROOT);
        // Only one leading slash is removed, so "//x" becomes "/x".
        return name.startsWith("/") ? name.substring(1) : name;
    }
}
