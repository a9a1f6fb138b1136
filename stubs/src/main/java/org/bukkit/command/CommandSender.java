// Stand-in for Bukkit's CommandSender: the console, or a player; prints and keeps what it receives.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;

public class CommandSender {
    private final String name;
    private final boolean op;
    private final List<String> received = new ArrayList<>();

    public CommandSender(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public String getName() { return name; }
    public boolean isOp() { return op; }
    public List<String> getReceived() { return received; }
    public void sendMessage(String message) { receive(message); }

    /**
     * Unlike Bukkit, keeps each message, colours stripped, for tests to read.
     */
    protected void receive(String line) {
        String text = ChatColor.stripColor(line);
        received.add(text);
        Bukkit.getServer().print(name + ": " + text);
    }

    /** Granted to this sender by name, else plugin.yml's default: true, false, op or not op; undeclared is op. */
    public boolean hasPermission(String permission) {
        return Bukkit.getServer().isGranted(name, permission)
                || switch (Bukkit.getPluginManager().getPermissionDefault(permission)) {
                    case "true" -> true;
                    case "false" -> false;
                    case "not op" -> !op;
                    default -> op;
                };
    }
}
