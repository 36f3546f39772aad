/* A player joined; context holds uuid and server (PlayerContext). */
package eu.mc.sync.logic.model.player;

import java.util.Map;

public record PlayerJoinEvent(String name, Map<String, String> context) {
}
