/*
 * Periodically asks the Modrinth API for the latest featured version and, when it is newer than
 * the running one, warns the console and permitted online players. reload schedules checkAsync on
 * an async timer. checkAsync fetches and parses the version off the main thread and hands
 * announceIfNew to the main thread. announceIfNew stores the version so onPlayerJoin can notify
 * players who join later. The volatile fields carry values between the async task and the main
 * thread, and requestRunning keeps checks from overlapping.
 */
package io.github.nordadex.friendlyfire;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

final class UpdateChecker implements Listener {
    static final String MODRINTH_PAGE = "https://modrinth.com/plugin/friendlyfire-lifeheartspro-addon";
    static final String GITHUB_RELEASES = "https://releases.example/friendlyfire-addon/releases";
    private static final String API_URL = "https://api.modrinth.com/v2/project/friendlyfire-lifeheartspro-addon"
            + "/version?featured=true&include_changelog=false";
    // Pulls the first "version_number" string value out of the JSON without a full parser
    private static final Pattern VERSION_FIELD =
            Pattern.compile("\\\"version_number\\\"\\s*:\\s*\\\"((?:\\\\.|[^\\\"\\\\])*)\\\"");
    private static final int MAX_RESPONSE_CHARS = 1_000_000;

    private final FriendlyFirePlugin plugin;
    private final AtomicBoolean requestRunning = new AtomicBoolean();
    private BukkitTask task;
    /**
     * Null until a newer version has been announced; onPlayerJoin reads it to decide whether to
     * notify.
     */
    private volatile String availableVersion;
    /**
     * Remembers the last version announced, so later timer runs do not log the same release again.
     */
    private volatile String announcedVersion;
    private volatile String currentVersion;
    private volatile boolean debugEnabled;

    UpdateChecker(FriendlyFirePlugin plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    void reload() {
        // Cancelling first keeps a reload from leaving two timers running, and clearing the
        // versions means the same update is announced again afterwards.
        stop();
        availableVersion = null;
        announcedVersion = null;
        currentVersion = plugin.getDescription().getVersion();
        debugEnabled = plugin.getConfig().getBoolean("debug.enabled", false);

        if (!plugin.getConfig().getBoolean("update-checker.enabled", true)) {
            return;
        }

        int intervalHours = Math.max(6, Math.min(168,
                plugin.getConfig().getInt("update-checker.interval-hours", 12)));
        // Hours are clamped to 6 to 168 and converted at 20 ticks per second, so the default of 12
        // hours gives 12 × 3600 × 20 = 864,000 ticks. The first run comes after 20 ticks.
        long intervalTicks = intervalHours * 3_600L * 20L;
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::checkAsync, 20L, intervalTicks);
    }

    void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void checkAsync() {
        // If an earlier check is still waiting on the network, this run is skipped rather than
        // queued.
        if (!requestRunning.compareAndSet(false, true)) {
            return;
        }
        // Captured before the request so the comparison and the later announcement use the same
        // installed version.
        String installed = currentVersion;
        try {
            String latest = fetchLatestVersion();
            if (latest != null && VersionComparator.compare(latest, installed) > 0) {
                Bukkit.getScheduler().runTask(plugin, () -> announceIfNew(installed, latest));
            }
        } catch (Exception error) {
            // Network and parse errors are silent unless debug is on; the next timer run simply
            // tries again.
            if (debugEnabled) {
                plugin.getLogger().warning("Update check failed: " + error.getMessage());
            }
        } finally {
            requestRunning.set(false);
        }
    }

    private String fetchLatestVersion() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) URI.create(
                System.getProperty("friendlyfire.update-url", API_URL)).toURL().openConnection();
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(5_000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent", USER_AGENT_PREFIX + currentVersion);
        connection.setRequestProperty("Accept", "application/json");
        try {
            // Any status other than 200 means no version was found; it is not raised as an error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder body = new StringBuilder(4096);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                char[] buffer = new char[4096];
                int read;
                while ((read = reader.read(buffer)) >= 0) {
                    // A body over 1,000,000 characters is abandoned and yields null instead of
                    // being partly parsed.
                    if (body.length() + read > MAX_RESPONSE_CHARS) {
                        return null;
                    }
                    body.append(buffer, 0, read);
                }
            }
            return parseLatestVersion(body.toString());
        } finally {
            connection.disconnect();
        }
    }

    static String parseLatestVersion(String json) {
        if (json == null || json.length() > MAX_RESPONSE_CHARS) {
            return null;
        }
        Matcher matcher = VERSION_FIELD.matcher(json);
        if (!matcher.find()) {
            return null;
        }
        String raw = matcher.group(1);
        // Only the escapes for slash, quote and backslash are undone; any other JSON escape stays
        // as written.
        return raw.replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private void announceIfNew(String installed, String latest) {
        // Runs on the main thread, and returns early if the plugin was disabled between the async
        // check and this tick.
        if (!plugin.isEnabled() || latest.equals(announcedVersion)) {
            return;
        }
        availableVersion = latest;
        announcedVersion = latest;

        plugin.getLogger().warning("FriendlyFire LHP Addon update available: " + latest
                + " (installed: " + installed + ").");
        plugin.getLogger().warning("Modrinth: " + MODRINTH_PAGE + " | GitHub: " + GITHUB_RELEASES);

        for (Player player : Bukkit.getOnlinePlayers()) {
            notifyIfAllowed(player, installed, latest);
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        String latest = availableVersion;
        if (latest == null) {
            return;
        }
        // availableVersion is read now, while currentVersion is read later when the scheduled
        // main-thread task runs.
        Bukkit.getScheduler().runTask(plugin, () -> notifyIfAllowed(event.getPlayer(), currentVersion, latest));
    }

    private void notifyIfAllowed(Player player, String installed, String latest) {
        // The online check covers a player who left before the task ran; operators are notified
        // even without the permission.
        if (!player.isOnline()
                || (!player.isOp() && !player.hasPermission("friendlyfire.update.notify"))) {
            return;
        }

        player.sendMessage(plugin.locale("messages.update_available", Map.of("version", latest)));
        player.sendMessage(plugin.locale("messages.update_installed", Map.of("version", installed)));

        TextComponent links = new TextComponent();
        // Both links go into one component so they arrive as a single chat line, and each one
        // opens its page when clicked.
        links.addExtra(link(plugin.localeManager().plain("messages.update_modrinth_link"), MODRINTH_PAGE, ChatColor.GREEN));
        links.addExtra(new TextComponent(" "));
        links.addExtra(link(plugin.localeManager().plain("messages.update_github_link"), GITHUB_RELEASES, ChatColor.AQUA));
        player.spigot().sendMessage(links);
    }

    private static TextComponent link(String label, String url, ChatColor color) {
        TextComponent component = new TextComponent(label);
        component.setColor(color);
        component.setUnderlined(true);
        component.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
        return component;
    }

    private static final String USER_AGENT_PREFIX = "FriendlyFireLHPAddon/";
}
