/*
 * Each bundled locale file is ensured on disk with missing keys merged in. The file chosen by
 * locale.default is then loaded, falling back to en_us when it does not exist, with its bundled
 * copy layered underneath as defaults. format applies the prefix, then {key} placeholders, then &
 * colour codes; plain returns raw text.
 */
package io.github.nordadex.friendlyfire;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

/** Loads compact player-facing text from config-selected locale resources. */
final class LocaleManager {
    private final FriendlyFirePlugin plugin;
    private YamlConfiguration messages;

    LocaleManager(FriendlyFirePlugin plugin) { this.plugin = plugin; }

    void reload() {
        for (String locale : new String[] {"en_us", "de_eu", "fr_fr", "es_es"}) {
            String path = "locale/" + locale + ".yml";
            File file = new File(plugin.getDataFolder(), path);
            if (!file.exists()) {
                plugin.saveResource(path, false);
            }
            plugin.updateResourceFile(path);
        }

        // Example: " EN-US " normalizes to "en_us".
        String selected = normalize(plugin.getConfig().getString("locale.default", "en_us"));
        File file = new File(plugin.getDataFolder(), "locale/" + selected + ".yml");
        if (!file.isFile()) {
            plugin.getLogger().warning("Unknown locale '" + selected + "'; using en_us.");
            file = new File(plugin.getDataFolder(), "locale/en_us.yml");
        }
        this.messages = YamlConfiguration.loadConfiguration(file);
        // The bundled resource is looked up by the chosen file's name, which is en_us.yml after a
        // fallback.
        try (InputStreamReader reader = new InputStreamReader(
                plugin.getResource("locale/" + file.getName()), StandardCharsets.UTF_8)) {
            messages.setDefaults(YamlConfiguration.loadConfiguration(reader));
        } catch (Exception error) {
            plugin.getLogger().warning("Could not load bundled locale defaults: " + error.getMessage());
        }
        migratePrefix(file);
    }

    String format(String path) { return format(path, Map.of()); }

    String format(String path, Map<String, String> values) {
        // A key missing from both the file and the defaults returns the path itself as text.
        String value = applyPrefix(messages.getString(path, path));
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Placeholders are replaced after the prefix, so braces inside the prefix are
            // substituted too.
            value = value.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return Chat.format(value);
    }

    String applyPrefix(String text) {
        return text.replace("{prefix}", messages.getString("prefix", "&b&lFriendlyFire &8» &7"));
    }

    String plain(String path) { return messages.getString(path, path); }

    /**
     * A prefix using "&8# &7" or "&8? &7" as separator is rewritten to "&8» &7" and saved back to
     * the selected locale file.
     */
    private void migratePrefix(File file) {
        String prefix = messages.getString("prefix");
        if (prefix == null || !prefix.contains("&8# &7") && !prefix.contains("&8? &7")) {
            return;
        }
        messages.set("prefix", prefix.replace("&8# &7", "&8» &7").replace("&8? &7", "&8» &7"));
        try {
            messages.save(file);
        } catch (Exception error) {
            plugin.getLogger().warning("Could not update locale prefix: " + error.getMessage());
        }
    }

    private static String normalize(String locale) {
        return locale == null || locale.isBlank() ? "en_us"
                : locale.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }
}
