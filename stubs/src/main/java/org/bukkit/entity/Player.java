// Stand-in for Bukkit's Player: an online player who prints and keeps chat, action-bar text and sounds.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender implements Entity {
    private final UUID uniqueId;
    private final Location location = new Location(0, 64, 0);

    public Player(String name, boolean op) {
        super(name, op);
        // Hashes the bare name, whereas an offline-mode server hashes "OfflinePlayer:" plus the
        // name, so the UUIDs differ.
        this.uniqueId = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() { return uniqueId; }
    public Location getLocation() { return location; }
    public boolean isOnline() { return Bukkit.getServer().getPlayer(getName()) == this; }
    public Spigot spigot() { return new Spigot(); }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        receive("[sound] " + sound + " " + volume + " " + pitch);
    }

    public final class Spigot {
        public void sendMessage(BaseComponent... components) { receive(BaseComponent.toPlainText(components)); }

        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            receive((type == ChatMessageType.ACTION_BAR ? "[action bar] " : "") + BaseComponent.toPlainText(components));
        }
    }
}
