/*
 * Drives the /friendlyfire command through TestServer, as the console or as a joined player, and
 * checks the lines each sender receives, the tab completions and what ends up in the plug-in's
 * YAML files. Every test builds a new TestServer on the JUnit temporary folder, so files written
 * by one test never reach the next. The tests cover toggling friendly fire per team, info and help
 * output, the timed sync of team_settings with the team manager, locale fallback with prefix
 * migration, and sound loading. Config edits are written to disk first and are picked up either
 * when the server starts or on a reload command.
 */
package io.github.nordadex.friendlyfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {
    /**
     * Tests compare this only with the first line a player receives, because a denied command can
     * be followed by a [sound] line, as the sounds test shows.
     */
    private static final String NO_PERMISSION = "FriendlyFire » You do not have permission to do that.";

    /**
     * A new empty directory for each test, used by TestServer as the server root, so the plug-in's
     * data folder always starts without files.
     */
    @TempDir File folder;

    @Test
    void teamTurnsFriendlyFireOnAndOff() throws Exception {
        TestServer test = new TestServer(folder);
        Player alice = test.join("alice", "Red");
        Player bob = test.join("bob", "Red");
        // Team names match regardless of case: RED finds the team registered as Red. The reply
        // keeps the team's own spelling, while the config key is lower-cased to red.
        assertEquals(List.of("FriendlyFire » Friendly fire for Red is now on."), test.console("friendlyfire team RED on"));
        assertTrue(TestServer.load(TestServer.data(folder, "config.yml")).getBoolean("team_settings.red.friendly_fire"));
        // With friendly fire on, a hit between two Red players goes through; after off it is
        // cancelled again.
        assertFalse(test.cancels(alice, bob));
        test.console("friendlyfire team red off");
        assertTrue(test.cancels(alice, bob));

        assertEquals(List.of("FriendlyFire » Usage: /friendlyfire team <team> <on|off>"),
                test.console("friendlyfire team red maybe"));
        assertEquals(List.of("FriendlyFire » Team green was not found."), test.console("friendlyfire team green on"));
        // bob is neither op nor granted any permission, so both team and reload are refused.
        assertEquals(NO_PERMISSION, test.run(bob, "friendlyfire team red on").get(0));
        assertEquals(NO_PERMISSION, test.run(bob, "friendlyfire reload").get(0));
    }

    @Test
    void infoHelpAndTabCompletion() throws Exception {
        TestServer test = new TestServer(folder);
        test.join("alice", "red");
        test.join("bob", "red");
        test.join("carol", "blue");
        // Players: 2 counts only red's members, alice and bob, not carol in blue. OFF is the
        // default, because nothing has turned red on.
        assertEquals(List.of("FriendlyFire » Team red", "Friendly fire: OFF", "Players: 2"), test.console("friendlyfire info RED"));
        // Completions come back sorted, and team names are filtered by the typed prefix regardless
        // of case, so R matches red.
        assertEquals(List.of("info", "reload", "team"), test.tab("friendlyfire "));
        assertEquals(List.of("blue", "red"), test.tab("friendlyfire info "));
        assertEquals(List.of("red"), test.tab("friendlyfire team R"));
        assertEquals(List.of("off", "on"), test.tab("friendlyfire team red "));

        // With info disabled, info red is refused, the help list drops the info line, and tab
        // completion drops info and its team names.
        test.reload("commands.info_command_enabled", false);
        assertEquals(List.of("FriendlyFire » This command is disabled."), test.console("friendlyfire info red"));
        // info without a team prints the help, which spells each command with the label as typed
        // (FriendlyFire here, friendlyfire in PluginStartTest).
        assertEquals(List.of("FriendlyFire » Commands:", "/FriendlyFire reload - Reload the configuration",
                "/FriendlyFire team <team> <on|off> - Set friendly fire for a team"), test.console("FriendlyFire info"));
        assertEquals(List.of("reload", "team"), test.tab("friendlyfire "));
        assertEquals(List.of(), test.tab("friendlyfire info "));
    }

    @Test
    void teamSettingsFollowLifeHeartsProTeams() throws Exception {
        File config = TestServer.data(folder, "config.yml");
        // config.yml does not exist yet, so edit writes a file holding only these two keys. The
        // plug-in then fills in the rest on start, as the locale.default check shows.
        TestServer.edit(config, "teams.default_friendly_fire", true, "teams.remove_deleted_team_entries", true);
        TestServer test = new TestServer(folder);
        assertEquals("en_us", TestServer.load(config).getString("locale.default"));
        test.teams.setTeam("alice", "Red");
        // The sync first runs on tick 1200: after 1199 ticks red is still absent, and one more
        // tick adds it with the default friendly_fire true set above.
        test.ticks(1199);
        assertFalse(TestServer.load(config).contains("team_settings.red"));
        test.ticks(1);
        assertTrue(TestServer.load(config).getBoolean("team_settings.red.friendly_fire"));
        // Removing alice leaves red with no players. Because remove_deleted_team_entries is true,
        // the next sync, 1200 ticks later, deletes red's entry.
        test.teams.setTeam("alice", null);
        test.ticks(1200);
        assertFalse(TestServer.load(config).contains("team_settings.red"));
    }

    @Test
    void localesFallBackAndPrefixesAreMigrated() throws Exception {
        TestServer test = new TestServer(folder);
        // de_eu loads the German messages, and the unknown xx_yy falls back to English.
        assertEquals(List.of("FriendlyFire » Konfiguration neu geladen."), test.reload("locale.default", "de_eu"));
        assertEquals(List.of("FriendlyFire » Configuration reloaded."), test.reload("locale.default", "xx_yy"));
        File english = TestServer.data(folder, "locale/en_us.yml");
        // A prefix whose separator is # is rewritten on reload to use », keeping the codes around
        // it. The reply to that same reload already uses the rewritten prefix.
        TestServer.edit(english, "prefix", "&b&lFF &8# &7");
        assertEquals(List.of("FF » Configuration reloaded."), test.reload());
        assertEquals("&b&lFF &8» &7", TestServer.load(english).getString("prefix"));
    }

    @Test
    void unknownSoundsAreSkippedAndSoundsCanBeTurnedOff() throws Exception {
        // Collects the messages logged under the plug-in's logger name, so the warning about the
        // bad sound can be checked. The list is thread-safe because the handler may be called from
        // a thread other than the test's.
        List<String> log = new CopyOnWriteArrayList<>();
        Logger logger = Logger.getLogger("FriendlyFireLHPAddon");
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        File sounds = TestServer.data(folder, "sounds.yml");
        // Set before the server starts to a name that Sound does not have. On start, the plug-in
        // logs that name and skips it.
        TestServer.edit(sounds, "sounds.messages.help.sound", "NO_SUCH_SOUND");
        TestServer test = new TestServer(folder);
        assertTrue(log.contains("Unknown sound in sounds.yml: NO_SUCH_SOUND"));
        Player alice = test.join("alice", null);
        // A bare friendlyfire shows help, and with help's sound unknown, no [sound] line follows.
        assertFalse(test.run(alice, "friendlyfire").stream().anyMatch(line -> line.startsWith("[sound]")));
        // The denial keeps its own sound even though help's sound is broken.
        assertEquals(List.of(NO_PERMISSION, "[sound] ENTITY_VILLAGER_NO 0.45 1.0"), test.run(alice, "friendlyfire info red"));
        TestServer.edit(sounds, "sounds.enabled", false);
        test.console("friendlyfire reload");
        Thread.sleep(100);
        // With sounds.enabled false after the reload, the same denial comes without a [sound]
        // line.
        assertEquals(List.of(NO_PERMISSION), test.run(alice, "friendlyfire info red"));
    }
}
