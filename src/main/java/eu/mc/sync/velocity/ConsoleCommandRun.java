/*
 * Gathers what a single console command writes to the proxy log, and its result. A log tap feeds
 * lines in on logging threads while the command's thread waits in settle. The finished-command
 * callback records the result. The caller then reads output and result. The kept lines are guarded
 * by the list's own monitor because writers and the reader run on different threads.
 */
package eu.mc.sync.velocity;

import com.velocitypowered.api.command.CommandResult;

import eu.mc.sync.logic.services.console.LogTap;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Collects what one console command writes to the proxy log and records
 * its result. Only lines of the console logger inside the run's time window
 * are kept. The window's end is pinned by {@link #end()}; lines arriving
 * later are not counted as this command's output.
 */
final class ConsoleCommandRun implements LogTap.Lines {

    /** ANSI escape sequences and section-sign colour codes are removed. */
    private static final Pattern ANSI = Pattern.compile("\u001B\\[[;\\d]*[A-Za-z]");
    private static final Pattern COLOUR = Pattern.compile("§[0-9A-Za-z]");

    /** Limits on the kept output; anything beyond them is dropped. */
    static final int MAX_LINES = 30;

    /**
     * Counted over the kept text of all lines together; the line breaks added by output are not
     * included.
     */
    static final int MAX_CHARS = 1500;

    /**
     * Compared by identity in finished, so only this exact source object can settle the result.
     */
    private final Object console;
    private final String command;
    /**
     * Matched by equality against each log line's logger name.
     */
    private final String consoleLogger;
    private final long startMillis;

    private final List<String> lines = new ArrayList<>();
    private int chars;

    /**
     * Starts at the largest value, so the window stays open at the top until end is called;
     * volatile because logging threads read it.
     */
    private volatile long endMillis = Long.MAX_VALUE;
    /**
     * Nanosecond time because settle measures the quiet stretch with System.nanoTime; starting at
     * construction means a run with no lines counts as quiet from its creation.
     */
    private volatile long lastLineNanos;
    private volatile CommandResult result;

    ConsoleCommandRun(Object console, String command, String consoleLogger, long startMillis) {
        this.console = console;
        this.command = command;
        this.consoleLogger = consoleLogger;
        this.startMillis = startMillis;
        this.lastLineNanos = System.nanoTime();
    }

    @Override
    public void line(String logger, String thread, long millis, String message) {
        line(logger, millis, message);
    }

    void line(String logger, long millis, String message) {
        if (message == null || !consoleLogger.equals(logger)) {
            return;
        }
        // Both bounds are inclusive, so a line stamped in the same millisecond as the start or the
        // end still counts.
        if (millis < startMillis || millis > endMillis) {
            return;
        }

        // Escape sequences are stripped before trimming, so a line made only of colour codes ends
        // up empty and is skipped without touching lastLineNanos.
        String clean = ANSI.matcher(message).replaceAll("");
        clean = COLOUR.matcher(clean).replaceAll("");
        clean = clean.trim();
        if (clean.isEmpty()) {
            return;
        }

        synchronized (lines) {
            // Alive as long as anything still writes, whether or not it is kept.
            lastLineNanos = System.nanoTime();
            if (lines.size() >= MAX_LINES || chars >= MAX_CHARS) {
                return;
            }
            // Cuts a line to the characters still allowed, e.g. with 1480 kept and a 50-character
            // line only its first 20 are kept, chars reaches 1500 and every later line is dropped.
            String taken = clean.length() > MAX_CHARS - chars
                    ? clean.substring(0, MAX_CHARS - chars) : clean;
            lines.add(taken);
            chars += taken.length();
        }
    }

    /**
     * Notified on every finished command, not only this one, so the result has
     * to be matched here - another command finishing at the same moment
     * must not settle this command's answer.
     */
    void finished(Object source, String executed, CommandResult outcome) {
        // A later match replaces an earlier one, so the last matching outcome wins.
        if (source == console && command.equals(executed)) {
            result = outcome;
        }
    }

    /**
     * Stop accepting lines logged after this moment.
     */
    void end() {
        endMillis = System.currentTimeMillis();
    }

    /**
     * Collecting ends when the logger has been quiet for a moment *and* either
     * the result is known or its wait has passed, or when the maximum wait is
     * reached.
     */
    void settle(long resultMillis, long quietMillis, long maxMillis) throws InterruptedException {
        // With waits of 500, 100 and 1000 ms, a result at 30 ms and a last line at 50 ms let
        // settle return at about 150 ms; with no result it returns after 500 ms at the earliest,
        // and never later than about 1000 ms.
        long started = System.nanoTime();
        while (true) {
            long now = System.nanoTime();
            long waited = (now - started) / 1_000_000;
            boolean resultReady = result != null || waited >= resultMillis;
            boolean logQuiet = (now - lastLineNanos) / 1_000_000 >= quietMillis
                    && waited >= quietMillis;
            if ((resultReady && logQuiet) || waited >= maxMillis) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /** The recorded result, or {@code null} if the command never reported one. */
    CommandResult result() {
        return result;
    }

    String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }
}
