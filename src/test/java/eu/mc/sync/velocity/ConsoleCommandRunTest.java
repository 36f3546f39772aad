/*
 * Checks ConsoleCommandRun as it is fed log lines and command results. The run is built for
 * console "glist" on the "console" logger, starting at time 1000. The tests expect that only that
 * logger's lines from time 1000 until end() are kept and cleaned, that output is cut at line and
 * character limits, and that a result is taken only from the same source and command.
 */
package eu.mc.sync.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velocitypowered.api.command.CommandResult;

import org.junit.jupiter.api.Test;

class ConsoleCommandRunTest {

    private final Object console = new Object();
    private final ConsoleCommandRun run = new ConsoleCommandRun(console, "glist", "console", 1000);

    @Test
    void keepsCleanedLinesOfTheConsoleLoggerInsideTheWindow() {
        // The wrong logger name and a time before 1000 are both ignored.
        run.line("other", 1500, "not mine");
        run.line("console", 999, "too early");
        // ANSI colour escapes and § codes are removed and the trailing space is trimmed, leaving
        // "ok there".
        run.line("console", 1000, "\u001B[32m§aok §lthere\u001B[0m ");
        // A line that is empty after cleaning adds nothing to the output.
        run.line("console", 1001, "§c");
        run.end();
        // After end(), lines are ignored whatever their time.
        run.line("console", Long.MAX_VALUE, "too late");
        assertEquals("ok there", run.output());
    }

    @Test
    void outputIsCutAtTheLineAndCharacterLimits() {
        for (int i = 0; i < ConsoleCommandRun.MAX_LINES + 1; i++) {
            run.line("console", 1000, "line " + i);
        }
        // MAX_LINES + 1 lines give exactly MAX_LINES lines of output.
        assertEquals(ConsoleCommandRun.MAX_LINES, run.output().split("\n").length);

        ConsoleCommandRun longRun = new ConsoleCommandRun(console, "glist", "console", 0);
        longRun.line("console", 0, "x".repeat(1480));
        longRun.line("console", 0, "y".repeat(50));
        longRun.line("console", 0, "z");
        // Expected: all 1480 x's, a newline, then only the first 20 y's. The "z" line is dropped
        // completely.
        assertEquals("x".repeat(1480) + "\n" + "y".repeat(20), longRun.output());
    }

    @Test
    void resultIsTakenOnlyFromTheSameSourceAndCommand() {
        // A different source object, and then different command text, must both leave the result
        // null.
        run.finished(new Object(), "glist", CommandResult.EXECUTED);
        run.finished(console, "glist x", CommandResult.EXECUTED);
        assertNull(run.result());
        run.finished(console, "glist", CommandResult.SYNTAX_ERROR);
        assertEquals(CommandResult.SYNTAX_ERROR, run.result());
    }
}
