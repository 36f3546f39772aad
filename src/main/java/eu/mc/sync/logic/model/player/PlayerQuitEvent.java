/* A player left. */
package eu.mc.sync.logic.model.player;

public record PlayerQuitEvent(String name) {
}
