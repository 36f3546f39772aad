/* Stand-in for Velocity's PostCommandInvocationEvent: fired after a known command has run. */
package com.velocitypowered.api.event.command;

import com.velocitypowered.api.command.CommandResult;
import com.velocitypowered.api.proxy.ConsoleCommandSource;

public final class PostCommandInvocationEvent {

    /**
     * The source is typed ConsoleCommandSource here, whereas Velocity's event holds any
     * CommandSource.
     */
    private final ConsoleCommandSource source;
    private final String command;
    private final CommandResult result;

    public PostCommandInvocationEvent(ConsoleCommandSource source, String command, CommandResult result) {
        this.source = source;
        this.command = command;
        this.result = result;
    }

    public ConsoleCommandSource getCommandSource() {
        return source;
    }

    public String getCommand() {
        return command;
    }

    public CommandResult getResult() {
        return result;
    }
}
