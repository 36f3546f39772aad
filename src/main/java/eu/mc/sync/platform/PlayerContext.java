/* Builds the key-value context of a player that is sent with a join or a look-up; null values are left out. */
package eu.mc.sync.platform;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayerContext {

    /** The keys a proxy fills in. */
    public static final List<String> KEYS_PROXY = List.of("uuid", "server");

    private final Map<String, String> values = new LinkedHashMap<>();

    private PlayerContext() {
    }

    public static PlayerContext builder() {
        return new PlayerContext();
    }

    public PlayerContext uuid(UUID uuid) {
        return put("uuid", uuid == null ? null : uuid.toString());
    }

    public PlayerContext server(String server) {
        return put("server", server);
    }

    private PlayerContext put(String key, String value) {
        if (value != null) {
            values.put(key, value);
        }
        return this;
    }

    public Map<String, String> build() {
        return new LinkedHashMap<>(values);
    }
}
