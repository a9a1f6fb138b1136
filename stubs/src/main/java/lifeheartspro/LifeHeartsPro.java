// Stand-in for the LifeHeartsPro plug-in: its team manager and its config.yml, registered by the server.
package lifeheartspro;

import java.io.StringReader;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class LifeHeartsPro extends JavaPlugin {
    private final TeamManager teamManager;

    public LifeHeartsPro(TeamManager teamManager) { this.teamManager = teamManager; }

    public TeamManager getTeamManager() { return teamManager; }

    /** Registers LifeHeartsPro in the server; it has no plugin.yml of its own. */
    public static LifeHeartsPro register(Server server, TeamManager teamManager) {
        return server.getPluginManager().register(new LifeHeartsPro(teamManager),
                new PluginDescriptionFile(new StringReader("{name: LifeHeartsPro, version: 1.0.0}")),
                LifeHeartsPro.class.getClassLoader());
    }
}
