// Stand-in for Bukkit's PluginManager: loads, enables and disables plug-ins, and hands events to their listeners.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {}

    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) { this.server = server; }

    public Plugin getPlugin(String name) { return plugins.get(name); }
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    public String getPermissionDefault(String permission) { return permissionDefaults.getOrDefault(permission, "op"); }

    /** Reads plugin.yml through the plug-in's class loader and creates its main class, as a server does. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws ReflectiveOperationException, IOException {
        try (Reader reader = new InputStreamReader(loader.getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
            PluginDescriptionFile description = new PluginDescriptionFile(reader);
            Object main = loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
            return register((JavaPlugin) main, description, loader);
        }
    }

    public <T extends JavaPlugin> T register(T plugin, PluginDescriptionFile description, ClassLoader loader) {
        plugin.init(description, new File(server.getPluginsFolder(), description.getName()), loader);
        plugins.put(description.getName(), plugin);
        description.section("commands").keySet().forEach(name ->
                commands.put(String.valueOf(name).toLowerCase(Locale.ROOT), new PluginCommand(plugin)));
        description.section("permissions").forEach((name, value) -> permissionDefaults.put(String.valueOf(name),
                value instanceof Map<?, ?> map ? String.valueOf(map.get("default")) : "op"));
        return plugin;
    }

    /** Enables each plug-in after the plug-ins it depends on. */
    public void enablePlugins() {
        Set<JavaPlugin> started = new HashSet<>();
        plugins.values().forEach(plugin -> enable(plugin, started));
    }

    private void enable(JavaPlugin plugin, Set<JavaPlugin> started) {
        if (!started.add(plugin)) {
            return;
        }
        for (Object name : plugin.getDescription().getDepend()) {
            // A missing dependency is skipped and the plug-in still enables; Bukkit refuses to
            // load a plug-in whose depend entry is absent.
            JavaPlugin dependency = plugins.get(String.valueOf(name));
            if (dependency != null) {
                enable(dependency, started);
            }
        }
        plugin.setEnabled(true);
    }

    public void disablePlugins() {
        plugins.values().forEach(this::disablePlugin);
    }

    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are scanned; Bukkit also takes public
        // handler methods inherited from superclasses.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, info));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.info().priority()));
    }

    /** Calls each handler that takes this event, by priority, skipping ignoreCancelled ones once it is cancelled. */
    public <T extends Event> T callEvent(T event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)
                    || handler.info().ignoreCancelled() && event.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException error) {
                // The error escapes and later handlers do not run, whereas Bukkit logs a failing
                // handler and goes on to the rest.
                throw new IllegalStateException(handler.plugin().getName() + " failed on " + event, error);
            }
        }
        return event;
    }
}
