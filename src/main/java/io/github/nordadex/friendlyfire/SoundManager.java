/*
 * Loads per-message sound settings from sounds.yml and plays them to players when a message is
 * sent. reload rebuilds the map from message key to sound from the file. play looks a key up in
 * that map and throttles sounds per player using the timestamp map, and forget drops a player's
 * timestamp. The enabled flag set by reload switches play off entirely.
 */
package io.github.nordadex.friendlyfire;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

final class SoundManager {
    private final FriendlyFirePlugin plugin;
    /**
     * Holds only entries that are enabled and whose sound name resolved, so play ignores any other
     * key.
     */
    private final Map<String, SoundSettings> sounds = new HashMap<>();
    private final Map<UUID, Long> lastSoundNanos = new HashMap<>();
    private boolean enabled;

    SoundManager(FriendlyFirePlugin plugin) {
        this.plugin = plugin;
    }

    void reload() {
        File file = new File(plugin.getDataFolder(), "sounds.yml");
        if (!file.exists()) {
            plugin.saveResource("sounds.yml", false);
        }
        plugin.updateResourceFile("sounds.yml");

        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
        enabled = configuration.getBoolean("sounds.enabled", true);
        // The map is cleared before parsing so keys removed from the file stop playing; if the
        // messages section is missing, the map stays empty.
        sounds.clear();

        ConfigurationSection messages = configuration.getConfigurationSection("sounds.messages");
        if (messages == null) {
            return;
        }

        for (String key : messages.getKeys(false)) {
            String path = "sounds.messages." + key;
            if (!configuration.getBoolean(path + ".enabled", false)) {
                continue;
            }
            String soundName = configuration.getString(path + ".sound", "");
            try {
                Sound sound = Sound.valueOf(soundName.toUpperCase(Locale.ROOT));
                // Volume is clamped to 0.0 to 1.0 and pitch to 0.5 to 2.0, so a configured volume
                // of 1.7 becomes 1.0 and a pitch of 0.3 becomes 0.5.
                float volume = (float) Math.max(0.0D, Math.min(1.0D, configuration.getDouble(path + ".volume", 0.45D)));
                float pitch = (float) Math.max(0.5D, Math.min(2.0D, configuration.getDouble(path + ".pitch", 1.0D)));
                sounds.put(key, new SoundSettings(sound, volume, pitch));
            } catch (IllegalArgumentException error) {
                plugin.getLogger().warning(plugin.locale("log.invalid_sound", Map.of("sound", soundName)));
            }
        }
    }

    void play(CommandSender sender, String messageKey) {
        if (!enabled || !(sender instanceof Player player)) {
            return;
        }
        SoundSettings settings = sounds.get(messageKey);
        if (settings == null) {
            return;
        }
        long now = System.nanoTime();
        long last = lastSoundNanos.getOrDefault(player.getUniqueId(), 0L);
        // Skip sounds fired less than 80 ms after the previous one for this player
        if (now - last < 80_000_000L) {
            return;
        }
        player.playSound(player.getLocation(), settings.sound(), settings.volume(), settings.pitch());
        // The time is recorded only after a sound actually plays, so skipped calls do not extend
        // the quiet window.
        lastSoundNanos.put(player.getUniqueId(), now);
    }

    void forget(UUID playerId) {
        lastSoundNanos.remove(playerId);
    }

    private record SoundSettings(Sound sound, float volume, float pitch) {}
}
