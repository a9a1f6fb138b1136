// Stand-in server console: starts the stand-in server with LifeHeartsPro and a plug-in jar, and plays the players.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lifeheartspro.LifeHeartsPro;
import lifeheartspro.TeamManager;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LingeringPotion;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Trident;
import org.bukkit.entity.Wolf;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public final class Console {
    private static final String HELP = "join, quit, perm, team, <player|console> <command line>, tab, hit or stop:"
            + " see README.md";

    private Console() {}

    /** Arguments: the plug-in jar, then the server folder (default "server"). */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        System.setErr(System.out);
        Server server = new Server(new File(args.length > 1 ? args[1] : "server"), System.out::println);
        TeamManager teams = new TeamManager();
        LifeHeartsPro.register(server, teams);
        URL jar = new File(args[0]).toURI().toURL();
        server.getPluginManager().loadPlugin(new URLClassLoader(new URL[] {jar}, Console.class.getClassLoader()));
        server.getPluginManager().enablePlugins();
        System.out.println("Ready. " + HELP);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("stop");
        });
        input.setDaemon(true);
        input.start();

        for (long next = System.nanoTime(); ; next += 50_000_000L) {
            String line = lines.poll();
            if (line != null && !handle(server, teams, line)) {
                break;
            }
            server.tick();
            TimeUnit.NANOSECONDS.sleep(next + 50_000_000L - System.nanoTime());
        }
        server.getPluginManager().disablePlugins();
        System.exit(0);
    }

    private static boolean handle(Server server, TeamManager teams, String line) {
        String[] words = line.trim().split("\\s+");
        String rest = line.stripLeading().substring(words[0].length()).stripLeading();
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> {
                    return false;
                }
                case "join" -> server.join(words[1], words.length > 2 && words[2].equals("op"));
                case "quit" -> server.quit(words[1]);
                case "perm" -> server.grant(words[1], words[2]);
                case "team" -> teams.setTeam(words[1], words.length > 2 ? words[2] : null);
                case "tab" -> System.out.println("tab: " + server.tabComplete(sender(server, words[1]),
                        rest.substring(words[1].length()).stripLeading()));
                case "hit" -> hit(server, words);
                default -> server.dispatchCommand(sender(server, words[0]), rest);
            }
        } catch (RuntimeException error) {
            System.out.println("? " + error + "\n" + HELP);
        }
        return true;
    }

    private static void hit(Server server, String[] words) {
        Player attacker = (Player) sender(server, words[1]);
        Player victim = (Player) sender(server, words[2]);
        Entity damager = switch (words.length > 3 ? words[3] : "melee") {
            case "melee" -> attacker;
            case "arrow" -> new Projectile(attacker);
            case "trident" -> new Trident(attacker);
            case "potion" -> new ThrownPotion(attacker);
            case "lingering" -> new LingeringPotion(attacker);
            case "cloud" -> new AreaEffectCloud(attacker);
            case "wolf" -> new Wolf(attacker);
            default -> throw new IllegalArgumentException("unknown damager " + words[3]);
        };
        boolean cancelled = server.getPluginManager().callEvent(new EntityDamageByEntityEvent(damager, victim)).isCancelled();
        System.out.println("hit " + attacker.getName() + " -> " + victim.getName() + ": "
                + (cancelled ? "cancelled" : "went through"));
    }

    private static CommandSender sender(Server server, String name) {
        CommandSender sender = name.equals("console") ? server.getConsoleSender() : server.getPlayer(name);
        if (sender == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return sender;
    }
}
