// Stand-in for the Minecraft server: players, plug-ins, commands and ticks, with no world.
package org.bukkit;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    private final File pluginsFolder;
    private final Consumer<String> output;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, Set<String>> grants = new HashMap<>();
    private final CommandSender console = new CommandSender("CONSOLE", true);

    public Server(File folder, Consumer<String> output) {
        this.pluginsFolder = new File(folder, "plugins");
        this.output = output;
        Bukkit.setServer(this);
    }

    public File getPluginsFolder() { return pluginsFolder; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    /**
     * Exact, case-sensitive lookup, unlike Bukkit's getPlayer, which also matches the closest name
     * by case-insensitive prefix.
     */
    public Player getPlayer(String name) { return players.get(name); }
    public CommandSender getConsoleSender() { return console; }
    public void print(String line) { output.accept(line); }
    public void tick() { scheduler.tick(); }

    public void grant(String player, String permission) {
        grants.computeIfAbsent(player, name -> new HashSet<>()).add(permission);
    }

    public boolean isGranted(String player, String permission) {
        return grants.getOrDefault(player, Set.of()).contains(permission);
    }

    public Player join(String name, boolean op) {
        Player player = new Player(name, op);
        players.put(name, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        pluginManager.callEvent(new PlayerQuitEvent(players.remove(name)));
    }

    /** The command of an enabled plug-in under that label, or null. */
    private PluginCommand command(String label) {
        PluginCommand command = pluginManager.getCommand(label);
        return command != null && command.getPlugin().isEnabled() ? command : null;
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = command(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command.");
            return false;
        }
        return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = command(words[0]);
        // There is no fallback when no tab completer is set, whereas Bukkit's PluginCommand tries
        // its executor and then online player names.
        return command == null ? List.of() : command.getTabCompleter()
                .onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
