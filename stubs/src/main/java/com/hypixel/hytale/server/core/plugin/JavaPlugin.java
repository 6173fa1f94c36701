// Stand-in for the Hytale server (stubs/): a plugin; the host calls setup, start and shutdown.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class JavaPlugin {
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();
    private final Logger logger = new Logger();

    protected JavaPlugin(JavaPluginInit init) { }

    protected void setup() { }

    protected void start() { }

    protected void shutdown() { }

    public CommandRegistry getCommandRegistry() { return commandRegistry; }

    public EntityStoreRegistry getEntityStoreRegistry() { return entityStoreRegistry; }

    public Logger getLogger() { return logger; }

    public static final class CommandRegistry {
        final Map<String, CommandBase> commands = new ConcurrentHashMap<>();

        public void registerCommand(CommandBase command) { commands.put(command.getName().toLowerCase(), command); }
    }

    public static final class EntityStoreRegistry {
        final List<EntityEventSystem<EntityStore, ?>> systems = new CopyOnWriteArrayList<>();

        public void registerSystem(EntityEventSystem<EntityStore, ?> system) { systems.add(system); }
    }

    /**
     * Here atInfo returns this same logger and log prints straight to standard output, so the
     * level is dropped, unlike the server's logger, which keeps each message's level.
     */
    public static final class Logger {
        public Logger atInfo() { return this; }

        public void log(String message) { System.out.println(message); }
    }
}
