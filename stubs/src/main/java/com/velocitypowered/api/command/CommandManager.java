/*
 * Stand-in for Velocity's CommandManager, with the built-in glist. An unknown command completes false
 * and fires nothing; a known one runs off the caller's thread, then fires PostCommandInvocationEvent.
 */
package com.velocitypowered.api.command;

import com.velocitypowered.api.event.command.PostCommandInvocationEvent;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class CommandManager {

    private final ProxyServer proxy;

    public CommandManager(ProxyServer proxy) {
        this.proxy = proxy;
    }

    public CompletableFuture<Boolean> executeAsync(ConsoleCommandSource source, String command) {
        String[] words = command.trim().split("\\s+");
        if (!words[0].equalsIgnoreCase("glist")) {
            return CompletableFuture.completedFuture(false);
        }
        return CompletableFuture.supplyAsync(() -> {
            // Here any argument gives SYNTAX_ERROR and a usage line, whereas Velocity's glist
            // accepts all or a server name.
            CommandResult result = words.length > 1 ? CommandResult.SYNTAX_ERROR : CommandResult.EXECUTED;
            String text = words.length > 1 ? "§cUsage: /glist"
                    : "§e" + proxy.getPlayerCount() + " player(s) online: §f" + proxy.getAllPlayers().stream()
                            .map(Player::getUsername).collect(Collectors.joining(", "));
            source.sendMessage(LegacyComponentSerializer.legacySection().deserialize(text));
            proxy.getEventManager().fire(new PostCommandInvocationEvent(source, command, result));
            return true;
        });
    }
}
