/* The server's status as JSON text; a value never set, such as performance while it is off, is left out. */
package eu.mc.sync.logic.services.status;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

/**
 * Gson serializes the private fields by reflection under their field names, so renaming a field
 * changes the JSON. Null fields are left out by Gson's default. The int fields players and
 * maxPlayers are always written, as 0 when never set. build can be called more than once.
 */
public final class ServerReport {

    private String motd;
    private String version;
    private int players;
    private int maxPlayers;
    private List<String> names;
    private Map<String, Long> performance;

    private ServerReport() {
    }

    public static ServerReport builder() {
        return new ServerReport();
    }

    public ServerReport motd(String motd) {
        this.motd = motd;
        return this;
    }

    public ServerReport version(String version) {
        this.version = version;
        return this;
    }

    public ServerReport players(int players) {
        this.players = players;
        return this;
    }

    public ServerReport maxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
        return this;
    }

    public ServerReport names(List<String> names) {
        this.names = names;
        return this;
    }

    public ServerReport performance(Map<String, Long> performance) {
        this.performance = performance;
        return this;
    }

    public String build() {
        return new Gson().toJson(this);
    }
}
