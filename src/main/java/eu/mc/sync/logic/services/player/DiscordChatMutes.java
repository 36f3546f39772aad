/* Players who get no relayed chat; names are matched case-insensitively. */
package eu.mc.sync.logic.services.player;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Names are stored lower-cased with Locale.ROOT, so "Alice" and "ALICE" are one entry. A
 * concurrent key set allows calls from different threads.
 */
public final class DiscordChatMutes {

    private final Set<String> muted = ConcurrentHashMap.newKeySet();

    public boolean isMuted(String name) {
        return muted.contains(name.toLowerCase(Locale.ROOT));
    }

    public void mute(String name) {
        muted.add(name.toLowerCase(Locale.ROOT));
    }

    public void unmute(String name) {
        muted.remove(name.toLowerCase(Locale.ROOT));
    }
}
