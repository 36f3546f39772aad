/*
 * Stand-in host for the plug-in, in place of the Velocity proxy: starts the stand-in proxy
 * (com.velocitypowered.api in stubs/) with the plug-in that velocity-plugin.json names, then reads
 * typed lines: connect NAME SERVER, disconnect NAME, drop NAME (the connection dies without an event),
 * shutdown (or the end of input); any other line runs as a console command.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInProxy {

    public static void main(String[] args) throws Exception {
        ProxyServer proxy = start(Path.of("."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("shutdown"); ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("connect") && words.length == 3) {
                proxy.connect(words[1], words[2]);
            } else if (words[0].equals("disconnect") && words.length == 2) {
                proxy.disconnect(words[1]);
            } else if (words[0].equals("drop") && words.length == 2) {
                proxy.drop(words[1]);
            } else if (!words[0].isEmpty()
                    && !proxy.getCommandManager().executeAsync(proxy.getConsoleCommandSource(), line.trim()).get()) {
                LogManager.getLogger(StandInProxy.class).info("Unknown command: " + line.trim());
            }
        }
        proxy.getEventManager().fire(new ProxyShutdownEvent());
        System.exit(0);
    }

    /** Starts the proxy in the folder, with the plug-in's data in plugins/ID, and fires its start. */
    public static ProxyServer start(Path folder) throws Exception {
        Configurator.setRootLevel(Level.INFO);
        JsonObject description;
        try (Reader reader = new InputStreamReader(
                StandInProxy.class.getResourceAsStream("/velocity-plugin.json"), StandardCharsets.UTF_8)) {
            description = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String id = description.get("id").getAsString();
        ProxyServer proxy = new ProxyServer(folder);
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(proxy);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(folder.resolve("plugins").resolve(id));
        }).getInstance(Class.forName(description.get("main").getAsString()));
        proxy.getEventManager().register(plugin, plugin);
        proxy.getEventManager().fire(new ProxyInitializeEvent());
        return proxy;
    }
}
