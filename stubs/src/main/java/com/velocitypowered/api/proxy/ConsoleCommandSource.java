/* Stand-in for Velocity's ConsoleCommandSource: logs each message in legacy § form through its class's logger. */
package com.velocitypowered.api.proxy;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.apache.logging.log4j.LogManager;

public final class ConsoleCommandSource {

    public void sendMessage(Component message) {
        LogManager.getLogger(getClass()).info(LegacyComponentSerializer.legacySection().serialize(message));
    }
}
