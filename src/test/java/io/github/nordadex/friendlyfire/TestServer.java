/*
 * Builds a server in the given folder, registers LifeHeartsPro with the given team manager unless
 * it is null, then loads this plug-in and enables all plug-ins. The helpers let tests join players
 * into teams, fire damage events, run commands, ask for tab completions, advance ticks, and read
 * or edit YAML files under the plug-in's data folder. Each command helper returns only the lines
 * received during that call, because run clears the sender's list first.
 */
package io.github.nordadex.friendlyfire;

import java.io.File;
import java.io.IOException;
import java.util.List;

import lifeheartspro.LifeHeartsPro;
import lifeheartspro.TeamManager;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/** The stand-in server with LifeHeartsPro (unless teams is null) and this plug-in, loaded through its plugin.yml. */
final class TestServer {
    final Server server;
    final TeamManager teams;
    final FriendlyFirePlugin plugin;

    TestServer(File folder, TeamManager teams) throws Exception {
        // Server output is discarded; tests inspect each sender's received lines instead.
        this.server = new Server(folder, line -> {});
        this.teams = teams;
        // Registration comes before enablePlugins, so the plug-in can find its dependency when it
        // is enabled.
        if (teams != null) {
            LifeHeartsPro.register(server, teams);
        }
        this.plugin = (FriendlyFirePlugin) server.getPluginManager().loadPlugin(TestServer.class.getClassLoader());
        server.getPluginManager().enablePlugins();
    }

    TestServer(File folder) throws Exception { this(folder, new TeamManager()); }

    static File data(File folder, String file) { return new File(folder, "plugins/FriendlyFireLHPAddon/" + file); }

    static YamlConfiguration load(File file) { return YamlConfiguration.loadConfiguration(file); }

    static void edit(File file, Object... pathsAndValues) throws IOException {
        YamlConfiguration yaml = load(file);
        // Arguments alternate path and value, so their count must be even, and each path must be a
        // String or the cast throws.
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            yaml.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        // A missing file loads as empty, so saving then writes only the given keys.
        yaml.save(file);
    }

    /** Changes config.yml on disk, then reloads as the console; gives the console's answer. */
    List<String> reload(Object... pathsAndValues) throws IOException {
        edit(new File(plugin.getDataFolder(), "config.yml"), pathsAndValues);
        return console("friendlyfire reload");
    }

    Player join(String name, String team) {
        // Teams are keyed by name and set before joining; a null team leaves the player without
        // one.
        teams.setTeam(name, team);
        return server.join(name, false);
    }

    boolean cancels(Entity damager, Player victim) {
        // Reads the cancelled flag from the event that callEvent returns after the listeners have
        // run.
        return server.getPluginManager().callEvent(new EntityDamageByEntityEvent(damager, victim)).isCancelled();
    }

    List<String> run(CommandSender sender, String line) {
        sender.getReceived().clear();
        server.dispatchCommand(sender, line);
        // A copy, so clearing on the next run leaves lists the test already holds unchanged.
        return List.copyOf(sender.getReceived());
    }

    List<String> console(String line) { return run(server.getConsoleSender(), line); }

    List<String> tab(String line) { return server.tabComplete(server.getConsoleSender(), line); }

    /**
     * Advances the server one tick per iteration; a count of zero or less does nothing.
     */
    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }
}
