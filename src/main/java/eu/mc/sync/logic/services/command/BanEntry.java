/* A ban on a server. A proxy has none: it only names the type in PlatformAdapter.bannedPlayers(). */
package eu.mc.sync.logic.services.command;

public final class BanEntry {
}
