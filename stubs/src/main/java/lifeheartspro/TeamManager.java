// Stand-in for LifeHeartsPro's team manager: which team each player is in, by player name.
package lifeheartspro;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.entity.Player;

public class TeamManager {
    private final Map<String, String> teams = new HashMap<>();

    /** Puts the player in that team, or in none when team is null; a team with no players is gone. */
    public void setTeam(String player, String team) {
        if (team == null) {
            teams.remove(player);
        } else {
            teams.put(player, team);
        }
    }

    public String getTeam(Player player) { return teams.get(player.getName()); }
    public Set<String> getTeams() { return new TreeSet<>(teams.values()); }
    public int getTeamSize(String team) { return (int) teams.values().stream().filter(team::equals).count(); }
}
