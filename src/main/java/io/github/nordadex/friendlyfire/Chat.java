package io.github.nordadex.friendlyfire;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/** Converts compact legacy Bukkit colour codes for both chat and action-bar text. */
final class Chat {
    private Chat() {}

    /**
     * A null text becomes an empty string, so unset config values can be passed, and '&' codes are
     * translated.
     */
    static String format(String text) {
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }

    static void actionBar(Player player, String text) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(format(text)));
    }
}
