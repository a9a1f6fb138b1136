/*
 * Checks that the plug-in enables only when LifeHeartsPro is registered, writes its config, sounds
 * and four locale files on start, and answers a bare /friendlyfire with the full help list.
 */
package io.github.nordadex.friendlyfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {
    @TempDir File folder;

    @Test
    void enablesBesideLifeHeartsPro() throws Exception {
        TestServer test = new TestServer(folder);
        assertTrue(test.plugin.isEnabled());
        for (String file : List.of("config.yml", "sounds.yml", "locale/en_us.yml", "locale/de_eu.yml",
                "locale/fr_fr.yml", "locale/es_es.yml")) {
            assertTrue(TestServer.data(folder, file).isFile(), file);
        }
        // After start, LifeHeartsPro's own config must have teams.friendly-fire set to true.
        assertTrue(TestServer.load(new File(folder, "plugins/LifeHeartsPro/config.yml")).getBoolean("teams.friendly-fire"));
        assertEquals(List.of("FriendlyFire » Commands:", "/friendlyfire reload - Reload the configuration",
                "/friendlyfire team <team> <on|off> - Set friendly fire for a team",
                "/friendlyfire info <team> - Show a team's friendly fire"), test.console("friendlyfire"));
    }

    @Test
    void staysDisabledWithoutLifeHeartsPro() throws Exception {
        // A null team manager skips registering LifeHeartsPro, so the dependency is missing and
        // the plug-in stays disabled.
        assertFalse(new TestServer(folder, null).plugin.isEnabled());
    }
}
