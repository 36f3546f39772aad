/*
 * Serves the common logic's platform interface on the proxy side. Settings come from a properties
 * file that is loaded when the adapter is built and reloaded after a token is saved. Broadcasts go
 * to every online player except skipped or muted names. Player context is taken from the shared
 * session table first. Console commands are run one at a time, the command's output is caught from
 * the proxy log through ConsoleCommandRun, and the result from the finished-command event. The
 * entry point forwards that event through commandFinished.
 */
package eu.mc.sync.velocity;

import com.velocitypowered.api.command.CommandResult;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.util.Favicon;

import eu.mc.sync.config.FileConfig;
import eu.mc.sync.config.TokenSave;
import eu.mc.sync.logic.services.batch.QueueSettings;
import eu.mc.sync.logic.services.command.BanEntry;
import eu.mc.sync.logic.services.console.LogTap;
import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.logic.services.status.ServerReport;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.platform.PlayerContext;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;

public final class VelocityPlatformAdapter implements PlatformAdapter {

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path configFile;
    private final File dataDirectory;
    private final ProxySessions sessions;

    /**
     * Replaced whole by reload, so each getter reads one consistent config object.
     */
    private volatile FileConfig config;
    private volatile DiscordChatMutes mutes;

    public VelocityPlatformAdapter(ProxyServer proxy, Logger logger,
                                   Path dataDirectory, ProxySessions sessions) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDirectory = dataDirectory.toFile();
        this.configFile = dataDirectory.resolve("mc-sync.properties");
        this.sessions = sessions;
        // Loaded here so config is never null once construction has returned.
        reload();
    }

    /**
     * Re-reads the config file from disk.
     */
    public void reload() {
        this.config = FileConfig.loadOrCreate(configFile, logger::error, logger::info);
    }

    /**
     * Players muted here do not receive broadcast messages.
     */
    void setMutes(DiscordChatMutes mutes) {
        this.mutes = mutes;
    }

    @Override
    public String getApiToken() {
        return config.getApiToken();
    }

    @Override
    public void logInfo(String message) {
        logger.info(message);
    }

    @Override
    public void logSevere(String message) {
        logger.error(message);
    }

    @Override
    public void logWarning(String message) {
        logger.warn(message);
    }

    @Override
    public void logSevere(String message, Throwable cause) {
        logger.error(message, cause);
    }

    @Override
    public void logWarning(String message, Throwable cause) {
        logger.warn(message, cause);
    }

    @Override
    public void logDebug(String message) {
        // Debug messages are written at info level, and only while dev mode is on.
        if (getDevMode()) {
            logger.info(message);
        }
    }

    @Override
    public boolean getDevMode() {
        return config.isDevMode();
    }

    @Override
    public String getUpdateMode() {
        return config.getUpdateMode();
    }
    @Override
    public String getCommandMode() {
        return config.getCommandMode();
    }

    @Override
    public String getAllowedCommands() {
        return config.getAllowedCommands();
    }

    @Override
    public String getDeniedCommands() {
        return config.getDeniedCommands();
    }

    @Override
    public boolean isDenyDefaultsEnabled() {
        return config.isDenyDefaultsEnabled();
    }

    @Override
    public boolean isPerformanceReportEnabled() {
        return config.isPerformanceReportEnabled();
    }

    @Override
    public boolean isErrorReportEnabled() {
        return config.isErrorReportEnabled();
    }

    @Override
    public QueueSettings getQueueSettings() {
        return config.getQueueSettings();
    }

    /**
     * The proxy streams no console and forwards no player data.
     */
    @Override
    public boolean isLiveConsoleEnabled() {
        return false;
    }

    @Override
    public boolean isPlayerDataEnabled() {
        return false;
    }

    @Override
    public boolean isBehindProxy() {
        return false;
    }

    @Override
    public boolean isProxy() {
        return true;
    }

    @Override
    public File dataDirectory() {
        return dataDirectory;
    }

    @Override
    public File serverDirectory() {
        // The process's working directory.
        return new File(".");
    }

    @Override
    public TokenSave saveApiToken(String token) {
        TokenSave result = FileConfig.saveToken(configFile, token);
        // Reloads only when the save worked, so the in-memory token stays as it was after a failed
        // save.
        if (result.isSaved()) {
            reload();
        }
        return result;
    }

    @Override
    public void broadcast(String message) {
        // An empty set means nobody is skipped.
        broadcast(message, Collections.emptySet());
    }

    @Override
    public boolean broadcastReachesConsole() {
        return false;
    }

    @Override
    public void broadcast(String message, Set<String> skipNames) {
        // The text is read as legacy section-sign formatting.
        sendToPlayers(LegacyComponentSerializer.legacySection().deserialize(message), skipNames);
    }

    @Override
    public boolean broadcastComponent(String componentJson, Set<String> skipNames) {
        Component component;
        try {
            component = GsonComponentSerializer.gson().deserialize(componentJson);
        } catch (RuntimeException e) {
            // A component that cannot be read is logged only in dev mode; the false return tells
            // the caller nothing was sent.
            logDebug("Could not read a Discord component: " + e);
            return false;
        }
        sendToPlayers(component, skipNames);
        return true;
    }

    private void sendToPlayers(Component component, Set<String> skipNames) {
        // Read once, so the whole broadcast uses one mute list; while it is still null nobody is
        // muted.
        DiscordChatMutes currentMutes = mutes;
        for (Player player : proxy.getAllPlayers()) {
            String name = player.getUsername();
            // The skip check is case-sensitive Set membership, so the names passed must match the
            // usernames exactly.
            if (!skipNames.contains(name) && (currentMutes == null || !currentMutes.isMuted(name))) {
                player.sendMessage(component);
            }
        }
    }

    @Override
    public Map<String, String> playerContext(String name) {
        // The session table comes first, so the server is the one last reported by the connection
        // events.
        ProxySessions.Session session = sessions.byName(name);
        if (session != null) {
            return PlayerContext.builder()
                    .uuid(session.uuid())
                    .server(session.server())
                    .build();
        }
        Optional<Player> player = proxy.getPlayer(name);
        if (!player.isPresent()) {
            // An unknown player gets an empty, modifiable map instead of null.
            return new LinkedHashMap<>();
        }
        return PlayerContext.builder()
                .uuid(player.get().getUniqueId())
                .server(player.get().getCurrentServer()
                        .map(connection -> connection.getServerInfo().getName()).orElse(null))
                .build();
    }

    @Override
    public List<String> playerContextKeys() {
        return PlayerContext.KEYS_PROXY;
    }

    @Override
    public List<String> onlinePlayers() {
        List<String> names = new ArrayList<>();
        for (Player player : proxy.getAllPlayers()) {
            names.add(player.getUsername());
        }
        // Sorted without regard to case, so the order does not depend on the proxy's own ordering.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    @Override
    public List<String> whitelistedPlayers() {
        return null;
    }

    @Override
    public List<BanEntry> bannedPlayers() {
        return null;
    }

    @Override
    public List<String> banSources() {
        return Collections.emptyList();
    }

    @Override
    public String playerStatistics() {
        return "";
    }

    @Override
    public String serverStatus() {
        return ServerReport.builder()
                .motd(PlainTextComponentSerializer.plainText().serialize(proxy.getConfiguration().getMotd()))
                .version(proxy.getVersion().getName() + " " + proxy.getVersion().getVersion())
                .players(proxy.getPlayerCount())
                .maxPlayers(proxy.getConfiguration().getShowMaxPlayers())
                .names(onlinePlayers())
                .performance(performance())
                .build();
    }

    /** Figures of the running JVM, or null while performance-report is off. */
    private Map<String, Long> performance() {
        if (!isPerformanceReportEnabled()) {
            return null;
        }
        Runtime runtime = Runtime.getRuntime();
        Map<String, Long> figures = new LinkedHashMap<>();
        figures.put("memoryUsed", runtime.totalMemory() - runtime.freeMemory());
        figures.put("memoryMax", runtime.maxMemory());
        figures.put("threads", (long) ManagementFactory.getThreadMXBean().getThreadCount());
        return figures;
    }

    @Override
    public String serverIcon() {
        Optional<Favicon> favicon = proxy.getConfiguration().getFavicon();
        // An empty string when the proxy has no favicon.
        return favicon.isPresent() ? favicon.get().getBase64Url() : "";
    }

    /**
     * Runs the command as the proxy console. Its output is read from the
     * console logger inside the run's time window, its result from the
     * finished-command event.
     */
    @Override
    public CommandOutcome executeConsoleCommand(String command) {
        // One command at a time, so output and results are not mixed up. Fair,
        // so that waiting commands run in order.
        boolean locked = false;
        try {
            // Waits up to ten seconds for the commands ahead; the fair lock hands it over in
            // arrival order.
            locked = commandLock.tryLock(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!locked) {
                return CommandOutcome.failed("another command is still running on the proxy");
            }

            ConsoleCommandSource console = proxy.getConsoleCommandSource();
            // The console's class name is taken as the logger name, and only lines from that
            // logger count as the command's output.
            String consoleLogger = console.getClass().getName();
            ConsoleCommandRun run = new ConsoleCommandRun(
                    console, command, consoleLogger, System.currentTimeMillis());
            // Published before the command starts, so a finished-command event for it can reach
            // this run.
            running = run;
            // attach may give no tap; try-with-resources skips closing a null resource, and settle
            // then skips the quiet wait.
            try (LogTap tap = LogTap.attach(run)) {
                // Blocks until the proxy reports whether it knew the command, for at most ten
                // seconds; a timeout lands in the generic catch below.
                Boolean known = proxy.getCommandManager().executeAsync(console, command)
                        .get(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS);

                // The window closes here, so lines logged later by other work
                // are not reported as the answer to this command.
                run.end();

                // The result is only waited for when the command was known;
                // the log is only waited on when a tap is attached.
                run.settle(Boolean.TRUE.equals(known) ? resultWaitMillis : 0,
                        tap == null ? 0 : OUTPUT_QUIET_MILLIS, OUTPUT_MAX_MILLIS);
                // E.g. an unknown command with no logged output comes back as a failure with the
                // fixed text from outcome.
                return outcome(known, run.result(), run.output());
            } finally {
                // Cleared before the lock is released, so a late event for this command cannot
                // reach the next run.
                running = null;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the blocking wait cleared, so the caller can still
            // see it.
            Thread.currentThread().interrupt();
            return CommandOutcome.failed("interrupted");
        } catch (Exception e) {
            return CommandOutcome.failed(String.valueOf(e.getMessage()));
        } finally {
            // Unlocks only if the lock was taken, since an unheld ReentrantLock would throw on
            // unlock.
            if (locked) {
                commandLock.unlock();
            }
        }
    }

    /**
     * An unknown command fails with its output, or a fixed message if there
     * is none; a known one fails only on a syntax error or an exception.
     */
    static CommandOutcome outcome(Boolean known, CommandResult result, String output) {
        // Null is treated like false, so an unknown command, or one with no answer, always fails.
        if (!Boolean.TRUE.equals(known)) {
            return CommandOutcome.of(false,
                    output.isEmpty() ? "unknown command on the proxy" : output);
        }
        // A known command whose result never arrived has a null result and counts as a success.
        boolean success = result != CommandResult.SYNTAX_ERROR
                && result != CommandResult.EXCEPTION;
        return CommandOutcome.of(success, output);
    }

    static final long COMMAND_TIMEOUT_SECONDS = 10;

    /** The console command currently running, if any. */
    private volatile ConsoleCommandRun running;

    void commandFinished(Object source, String command, CommandResult result) {
        // Read once, so a run cleared between the check and the call is not used.
        ConsoleCommandRun run = running;
        if (run != null) {
            run.finished(source, command, result);
        }
    }

    /**
     * How long a known command's result is waited for; it arrives through the
     * finished-command event on another thread.
     */
    volatile long resultWaitMillis = 500;

    /**
     * Quiet time settle requires after the last log line, once a tap is attached.
     */
    static final long OUTPUT_QUIET_MILLIS = 100;
    /**
     * Upper bound settle waits after the command completes, whatever else is still pending.
     */
    static final long OUTPUT_MAX_MILLIS = 1000;

    /**
     * Executes commands one at a time, in the order they arrived.
     */
    private final ReentrantLock commandLock = new ReentrantLock(true);

}
