// Stand-in for Bukkit's JavaPlugin: a plug-in's data folder, config.yml, bundled resources, logger and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the server's PluginManager when it loads the plug-in. */
    public final void init(PluginDescriptionFile description, File dataFolder, ClassLoader loader) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = Logger.getLogger(description.getName());
    }

    public void onEnable() {}
    public void onDisable() {}

    /** Sets the state and calls onEnable or onDisable when it changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override public String getName() { return description.getName(); }
    @Override public boolean isEnabled() { return enabled; }
    public PluginDescriptionFile getDescription() { return description; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    public Server getServer() { return Bukkit.getServer(); }
    public InputStream getResource(String path) { return loader.getResourceAsStream(path); }

    /**
     * Returns any plug-in's command by that name; Bukkit's JavaPlugin returns null for a command
     * this plug-in does not own.
     */
    public PluginCommand getCommand(String name) { return getServer().getPluginManager().getCommand(name); }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * Only the file is read; Bukkit also sets the jar's bundled config.yml as the defaults.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException error) {
            logger.severe("Could not save config.yml: " + error.getMessage());
        }
    }

    public void saveDefaultConfig() { saveResource("config.yml", false); }

    /** Copies a resource from the plug-in's jar into its data folder, unless it is there and replace is false. */
    public void saveResource(String path, boolean replace) {
        File file = new File(dataFolder, path);
        if (file.exists() && !replace) {
            return;
        }
        // Bukkit throws IllegalArgumentException when the jar lacks the resource; no such check is
        // made here.
        try (InputStream resource = getResource(path)) {
            file.getParentFile().mkdirs();
            Files.copy(resource, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) {
            logger.severe("Could not save " + path + ": " + error.getMessage());
        }
    }
}
