/*
 * The settings in mc-sync.properties. A missing file is written with the defaults and a comment a key;
 * an unreadable file or a bad number is reported and its default used. saveToken rewrites only the
 * api-token line.
 */
package eu.mc.sync.config;

import eu.mc.sync.logic.services.batch.QueueSettings;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Built only through loadOrCreate, which gathers the raw properties and hands them to the private
 * constructor. An instance keeps the values it was built with, so a later saveToken changes the
 * file but not a FileConfig already loaded.
 */
public final class FileConfig {

    /** Key, default and comment of each setting, in the file's order. */
    private static final String[][] SETTINGS = {
            {"api-token", "", "Token of this proxy at the sync service."},
            {"dev-mode", "false", "Writes debug lines to the log."},
            {"update-mode", "notify", "What to do when an update is out."},
            {"command-mode", "denylist", "Console commands the service may run: denylist, allowlist or off."},
            {"allowed-commands", "", "Comma-separated commands allowed in allowlist mode."},
            {"denied-commands", "", "Comma-separated commands denied in denylist mode."},
            {"deny-defaults", "true", "Also denies stop, end, shutdown, restart, reload, op and deop."},
            {"performance-report", "true", "Sends memory and thread figures with the status."},
            {"error-report", "true", "Sends the errors of failed tasks to the service."},
            {"queue-interval-seconds", "5", "Seconds between two syncs with the service."},
            {"queue-batch-size", "100", "Most events sent in one sync."},
    };

    /**
     * Matches a line that starts with api-token, after optional leading whitespace, and then
     * either ends or goes on with whitespace, '=' or ':'. "  api-token : x" matches.
     * "api-tokens=x" and "# api-token" do not.
     */
    private static final Pattern TOKEN_LINE = Pattern.compile("\\s*api-token([\\s=:].*)?");

    private final Properties values = new Properties();
    private final QueueSettings queueSettings;

    /**
     * Every key in SETTINGS gets a value, so no getter returns null. Keys in the file that
     * SETTINGS does not list are dropped. The two queue numbers are checked once, here, in
     * interval-then-batch order.
     */
    private FileConfig(Properties read, Consumer<String> error) {
        for (String[] setting : SETTINGS) {
            // Properties.load keeps trailing spaces in a value, so without trim a value like "5 "
            // would fail parseInt and "true " would read as false.
            values.setProperty(setting[0], read.getProperty(setting[0], setting[1]).trim());
        }
        queueSettings = new QueueSettings(number("queue-interval-seconds", error),
                number("queue-batch-size", error));
    }

    public static FileConfig loadOrCreate(Path file, Consumer<String> error, Consumer<String> info) {
        Properties read = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                read.load(reader);
            } catch (IOException | IllegalArgumentException e) {
                error.accept("Could not read " + file + ", the defaults are used: " + e);
            }
            return new FileConfig(read, error);
        }
        // A missing file is written as a "# comment" line followed by a "key=default" line for
        // each setting, 22 lines in all. The config is then built from the empty read, so it holds
        // only defaults even if the write fails.
        List<String> lines = new ArrayList<>();
        for (String[] setting : SETTINGS) {
            lines.add("# " + setting[2]);
            lines.add(setting[0] + "=" + setting[1]);
        }
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines);
            info.accept("Created " + file + " with the default settings.");
        } catch (IOException e) {
            error.accept("Could not create " + file + ": " + e);
        }
        return new FileConfig(read, error);
    }

    /**
     * Replaces every matching api-token line, so duplicates all get the new token. If no line
     * matches, one is appended. All other lines, comments included, are written back unchanged. A
     * missing file makes readAllLines throw, and the save is reported as failed.
     */
    public static TokenSave saveToken(Path file, String token) {
        try {
            List<String> lines = new ArrayList<>(Files.readAllLines(file));
            boolean found = false;
            for (int i = 0; i < lines.size(); i++) {
                if (TOKEN_LINE.matcher(lines.get(i)).matches()) {
                    lines.set(i, "api-token=" + token);
                    found = true;
                }
            }
            if (!found) {
                lines.add("api-token=" + token);
            }
            Files.write(file, lines);
            return TokenSave.saved();
        } catch (IOException e) {
            return TokenSave.failed("could not write " + file + ": " + e);
        }
    }

    /**
     * A value that does not parse, or that parses to zero or less, falls back to the default from
     * SETTINGS and is reported. For example, "soon" throws and falls back to 5, while "0" parses
     * but fails the positive check and falls back to 100.
     */
    private int number(String key, Consumer<String> error) {
        String value = values.getProperty(key);
        try {
            int number = Integer.parseInt(value);
            if (number > 0) {
                return number;
            }
        } catch (NumberFormatException e) {
            // told below, like a number that is not positive
        }
        for (String[] setting : SETTINGS) {
            if (setting[0].equals(key)) {
                value = setting[1];
            }
        }
        // The message quotes the configured value read again from values, because value now holds
        // the default.
        error.accept(key + " must be a positive whole number, not '" + values.getProperty(key) + "'; "
                + value + " is used.");
        // Parses the default. For the two queue keys that is "5" or "100".
        return Integer.parseInt(value);
    }

    /**
     * The default is an empty string rather than null, which McSyncCommon.init checks with
     * isEmpty.
     */
    public String getApiToken() {
        return values.getProperty("api-token");
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any case, so a value like "yes" or "on"
     * reads as false. The same holds for the other boolean getters.
     */
    public boolean isDevMode() {
        return Boolean.parseBoolean(values.getProperty("dev-mode"));
    }

    public String getUpdateMode() {
        return values.getProperty("update-mode");
    }

    public String getCommandMode() {
        return values.getProperty("command-mode");
    }

    public String getAllowedCommands() {
        return values.getProperty("allowed-commands");
    }

    public String getDeniedCommands() {
        return values.getProperty("denied-commands");
    }

    public boolean isDenyDefaultsEnabled() {
        return Boolean.parseBoolean(values.getProperty("deny-defaults"));
    }

    public boolean isPerformanceReportEnabled() {
        return Boolean.parseBoolean(values.getProperty("performance-report"));
    }

    public boolean isErrorReportEnabled() {
        return Boolean.parseBoolean(values.getProperty("error-report"));
    }

    public QueueSettings getQueueSettings() {
        return queueSettings;
    }
}
