/* Stand-in for Velocity's CommandResult. */
package com.velocitypowered.api.command;

public enum CommandResult {
    EXECUTED,
    SYNTAX_ERROR,
    EXCEPTION
}
