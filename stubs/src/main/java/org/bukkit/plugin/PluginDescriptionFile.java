// Stand-in for Bukkit's PluginDescriptionFile: what a plug-in's plugin.yml says of it.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<?, ?> yaml;

    public PluginDescriptionFile(Reader reader) { this.yaml = new Yaml().load(reader); }

    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }
    public List<?> getDepend() { return yaml.get("depend") instanceof List<?> list ? list : List.of(); }

    /** A map under plugin.yml's top-level key, such as commands or permissions. */
    public Map<?, ?> section(String key) { return yaml.get(key) instanceof Map<?, ?> map ? map : Map.of(); }
}
