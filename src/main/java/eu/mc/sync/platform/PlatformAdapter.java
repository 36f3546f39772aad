/*
 * What the common logic needs of the platform it runs on: settings, logging, players, broadcasts,
 * status and console commands.
 */
package eu.mc.sync.platform;

import eu.mc.sync.config.TokenSave;
import eu.mc.sync.logic.services.batch.QueueSettings;
import eu.mc.sync.logic.services.command.BanEntry;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * McSyncCommon reads settings from here at the moment it uses them. For example, getQueueSettings
 * is read once in init for the interval and again in every sync for the batch size.
 */
public interface PlatformAdapter {

    /**
     * McSyncCommon calls isEmpty on this value and treats an empty string as "no token", so it
     * must not be null.
     */
    String getApiToken();

    void logInfo(String message);

    void logWarning(String message);

    void logWarning(String message, Throwable cause);

    void logSevere(String message);

    void logSevere(String message, Throwable cause);

    void logDebug(String message);

    boolean getDevMode();

    String getUpdateMode();

    String getCommandMode();

    String getAllowedCommands();

    String getDeniedCommands();

    boolean isDenyDefaultsEnabled();

    boolean isPerformanceReportEnabled();

    boolean isErrorReportEnabled();

    QueueSettings getQueueSettings();

    boolean isLiveConsoleEnabled();

    boolean isPlayerDataEnabled();

    boolean isBehindProxy();

    boolean isProxy();

    File dataDirectory();

    File serverDirectory();

    /**
     * Called for "token" tasks. When the save fails, its reason becomes the task's output.
     */
    TokenSave saveApiToken(String token);

    void broadcast(String message);

    /**
     * skipNames comes from the task's "skip" array and may be empty.
     */
    void broadcast(String message, Set<String> skipNames);

    /**
     * Returning false marks the chat task as failed, and nothing is logged to the console for it.
     */
    boolean broadcastComponent(String componentJson, Set<String> skipNames);

    /** Whether a broadcast also shows on the server console. */
    boolean broadcastReachesConsole();

    Map<String, String> playerContext(String name);

    List<String> playerContextKeys();

    List<String> onlinePlayers();

    List<String> whitelistedPlayers();

    List<BanEntry> bannedPlayers();

    List<String> banSources();

    String playerStatistics();

    /** The status report as JSON text. */
    String serverStatus();

    String serverIcon();

    /**
     * Called only after McSyncCommon.allowed has accepted the command. The outcome's success and
     * output are copied into the task's answer.
     */
    CommandOutcome executeConsoleCommand(String command);
}
