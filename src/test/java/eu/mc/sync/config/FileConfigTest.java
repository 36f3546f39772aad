/*
 * Checks FileConfig on real files in a temporary folder. The first test creates a missing file and
 * then reloads it with bad numbers to see the defaults and error messages. The second test passes
 * a directory as the file, to get a read failure, and saves to a missing file.
 */
package eu.mc.sync.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import eu.mc.sync.logic.services.batch.QueueSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileConfigTest {

    @TempDir
    Path folder;
    private final List<String> errors = new ArrayList<>();
    private final List<String> infos = new ArrayList<>();

    @Test
    void missingFileIsWrittenAndBadNumbersFallBackToTheDefaults() throws Exception {
        Path file = folder.resolve("new/mc-sync.properties");
        FileConfig.loadOrCreate(file, errors::add, infos::add);
        assertEquals(List.of("Created " + file + " with the default settings."), infos);
        // 11 settings, each written as a comment line and a value line, give 22 lines.
        assertEquals(22, Files.readAllLines(file).size());

        // Only the two queue keys are written, so every other setting falls back to its default.
        Files.writeString(file, "queue-interval-seconds=soon\nqueue-batch-size=0\n");
        FileConfig config = FileConfig.loadOrCreate(file, errors::add, infos::add);
        assertEquals(new QueueSettings(5, 100), config.getQueueSettings());
        // The order of the messages follows the constructor, which checks the interval before the
        // batch size.
        assertEquals(List.of("queue-interval-seconds must be a positive whole number, not 'soon'; 5 is used.",
                "queue-batch-size must be a positive whole number, not '0'; 100 is used."), errors);
    }

    @Test
    void unreadableFileGivesTheDefaultsAndMissingFileFailsTheSave() {
        // The folder itself exists but cannot be read as properties, which produces exactly one
        // error and all defaults.
        FileConfig config = FileConfig.loadOrCreate(folder, errors::add, infos::add);
        assertEquals(1, errors.size());
        assertEquals("notify", config.getUpdateMode());
        // saveToken reads the file first, so a file that does not exist fails the save.
        assertFalse(FileConfig.saveToken(folder.resolve("missing.properties"), "t").isSaved());
    }
}
