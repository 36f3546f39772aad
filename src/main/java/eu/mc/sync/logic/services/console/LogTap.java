/*
 * Hands every event that reaches the Log4j2 root logger to a Lines until closed. attach gives null when
 * Log4j2 core is not the logging backend.
 */
package eu.mc.sync.logic.services.console;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * attach adds a started appender to the root logger, and close removes it again. Each tap owns its
 * own appender, so several taps can be attached at once.
 */
public final class LogTap implements AutoCloseable {

    public interface Lines {
        void line(String logger, String thread, long millis, String message);
    }

    /**
     * Gives each appender a distinct name: mc-sync-tap-1, mc-sync-tap-2, and so on.
     */
    private static final AtomicInteger TAPS = new AtomicInteger();

    private final Logger root;
    private final Appender appender;

    private LogTap(Logger root, Appender appender) {
        this.root = root;
        this.appender = appender;
    }

    public static LogTap attach(Lines lines) {
        // The API may hand back a root logger from another implementation, which cannot take
        // appenders. In that case there is no tap.
        if (!(LogManager.getRootLogger() instanceof Logger root)) {
            return null;
        }
        // No filter and no layout; ignoreExceptions is true. Lines receives only the formatted
        // message, never the throwable.
        Appender appender = new AbstractAppender("mc-sync-tap-" + TAPS.incrementAndGet(), null, null, true,
                Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                lines.line(event.getLoggerName(), event.getThreadName(), event.getTimeMillis(),
                        event.getMessage().getFormattedMessage());
            }
        };
        // Started before it is added, because Log4j2 does not deliver events to an appender that
        // has not been started.
        appender.start();
        root.addAppender(appender);
        return new LogTap(root, appender);
    }

    @Override
    public void close() {
        // Removed before it is stopped, so no event reaches a stopped appender.
        root.removeAppender(appender);
        appender.stop();
    }
}
