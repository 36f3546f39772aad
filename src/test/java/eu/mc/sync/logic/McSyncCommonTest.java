/*
 * Tests the command check through McSyncCommon.allowed, with settings read from a real properties
 * file. Each call to the helper writes new settings and builds a new adapter over the same
 * temporary folder.
 */
package eu.mc.sync.logic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.proxy.ProxyServer;

import eu.mc.sync.velocity.ProxySessions;
import eu.mc.sync.velocity.VelocityPlatformAdapter;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class McSyncCommonTest {

    @TempDir
    Path folder;

    /**
     * The settings file is written before the adapter is built on that folder.
     */
    private McSyncCommon common(String settings) throws Exception {
        Files.writeString(folder.resolve("mc-sync.properties"), settings);
        return new McSyncCommon(new VelocityPlatformAdapter(new ProxyServer(folder), LoggerFactory.getLogger("test"),
                folder, new ProxySessions()));
    }

    @Test
    void commandCheckFollowsModeListsAndDefaults() throws Exception {
        McSyncCommon common = common("command-mode=denylist\ndenied-commands=Kick, /ban\n");
        assertTrue(common.allowed("glist all"));
        // "Stop" is refused even though the denied list does not name it, because deny-defaults is
        // true by default.
        assertFalse(common.allowed("/KICK bob") || common.allowed("ban x") || common.allowed("Stop"));
        assertTrue(common("command-mode=denylist\ndeny-defaults=false").allowed("stop"));

        common = common("command-mode=allowlist\nallowed-commands=glist,op");
        assertTrue(common.allowed("/GList"));
        // "op" is on the allowlist but refused by the defaults, and "send" is not listed.
        assertFalse(common.allowed("send") || common.allowed("op bob"));
        // off refuses everything, even with deny-defaults turned off.
        assertFalse(common("command-mode=off\ndeny-defaults=false").allowed("glist"));
    }
}
