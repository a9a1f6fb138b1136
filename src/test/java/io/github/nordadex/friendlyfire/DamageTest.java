/*
 * Checks which damage events the plug-in cancels, by firing EntityDamageByEntityEvents through
 * TestServer.cancels between players whose teams are set in the team manager. A hit between
 * members of the same team is cancelled, a hit across teams or involving a player without a team
 * goes through, and a hit is cancelled when the team lookup throws. The remaining tests cover
 * indirect damagers under the rule flags, the bypass permission, and how often the attacker is
 * told that a hit was blocked.
 */
package io.github.nordadex.friendlyfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import lifeheartspro.TeamManager;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LingeringPotion;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Trident;
import org.bukkit.entity.Wolf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DamageTest {
    @TempDir File folder;

    /** A LifeHeartsPro whose team lookup fails. */
    public static final class BrokenTeams extends TeamManager {
        /**
         * Throws on every lookup, so the test sees how the listener behaves when teams cannot be
         * read.
         */
        @Override public String getTeam(Player player) { throw new IllegalStateException("teams are down"); }
    }

    @Test
    void teammatesCannotHurtEachOtherWhileOthersCan() throws Exception {
        TestServer test = new TestServer(folder);
        Player alice = test.join("alice", "red");
        Player bob = test.join("bob", "red");
        Player carol = test.join("carol", "blue");
        Player dave = test.join("dave", null);
        assertTrue(test.cancels(alice, bob));
        // The attacker gets a chat line, an action bar line and a sound. The victim gets only an
        // action bar line and a sound, because victim chat is off by default; a later test turns
        // it on.
        assertEquals(List.of("FriendlyFire » You cannot damage your teammate.",
                "[action bar] FriendlyFire » Teammate damage was blocked.",
                "[sound] ENTITY_VILLAGER_NO 0.45 1.0"), alice.getReceived());
        assertEquals(List.of("[action bar] FriendlyFire » Your teammate could not damage you.",
                "[sound] ITEM_SHIELD_BLOCK 0.45 1.0"), bob.getReceived());
        assertFalse(test.cancels(alice, carol));
        // dave has no team, so his hits go through, and so do hits on him.
        assertFalse(test.cancels(dave, alice));
        assertFalse(test.cancels(alice, dave));
    }

    @Test
    void failsClosedWhenTeamsCannotBeRead() throws Exception {
        TestServer test = new TestServer(folder, new BrokenTeams());
        // alice and bob are on different teams, yet the hit is cancelled because the lookup
        // throws.
        assertTrue(test.cancels(test.join("alice", "red"), test.join("bob", "blue")));
    }

    @Test
    void projectilesPotionsCloudsAndWolvesFollowTheRules() throws Exception {
        TestServer test = new TestServer(folder);
        Player alice = test.join("alice", "red");
        Player bob = test.join("bob", "red");
        // Each damager holds alice as its shooter, source or owner, so the hit counts as a
        // teammate hit only if the plug-in traces it back to her.
        List<Entity> damagers = List.of(new Projectile(alice), new Trident(alice), new ThrownPotion(alice),
                new LingeringPotion(alice), new AreaEffectCloud(alice), new Wolf(alice));
        // By default projectiles, tridents, both kinds of potion and the cloud are blocked, and
        // the wolf is not.
        assertEquals(List.of(true, true, true, true, true, false),
                damagers.stream().map(damager -> test.cancels(damager, bob)).toList());
        test.reload("rules.protect_tridents", false, "rules.protect_potions", false, "rules.protect_wolves", true);
        // Turning potions off frees thrown potions, lingering potions and the cloud alike. The
        // plain projectile stays blocked until its own flag is turned off below.
        assertEquals(List.of(true, false, false, false, false, true),
                damagers.stream().map(damager -> test.cancels(damager, bob)).toList());
        test.reload("rules.protect_projectiles", false);
        assertFalse(test.cancels(new Projectile(alice), bob));
    }

    @Test
    void bypassAndFeedbackOncePerCooldown() throws Exception {
        TestServer test = new TestServer(folder);
        Player alice = test.join("alice", "red");
        Player bob = test.join("bob", "red");
        Player carol = test.join("carol", "red");
        test.server.grant("alice", "friendlyfireguard.bypass");
        assertFalse(test.cancels(alice, bob));
        // The team is set by name before joining, because server.join alone does not touch the
        // team manager.
        test.teams.setTeam("olivia", "red");
        // olivia is op but has no explicit grant, and her hit is still cancelled, so being op
        // alone does not bypass.
        assertTrue(test.cancels(test.server.join("olivia", true), bob));

        // With the bypass rule off, alice is blocked despite her grant.
        test.reload("rules.bypass_permission_enabled", false, "feedback.victim_chat.enabled", true);
        assertTrue(test.cancels(alice, bob));
        assertTrue(alice.getReceived().contains("FriendlyFire » You cannot damage your teammate."));
        assertTrue(bob.getReceived().contains("FriendlyFire » Your teammate could not damage you."));
        alice.getReceived().clear();
        assertTrue(test.cancels(alice, bob));
        // A second blocked hit on the same victim within the cooldown tells alice nothing.
        assertEquals(List.of(), alice.getReceived());
        // The cooldown is per victim: hitting carol right after bob still sends alice the message.
        assertTrue(test.cancels(alice, carol));
        assertTrue(alice.getReceived().contains("FriendlyFire » You cannot damage your teammate."));

        alice.getReceived().clear();
        test.server.quit("bob");
        // After bob quits and joins again, alice is told again about a hit on him. He is still on
        // red, because teams are kept by name.
        assertTrue(test.cancels(alice, test.server.join("bob", false)));
        assertTrue(alice.getReceived().contains("FriendlyFire » You cannot damage your teammate."));
    }
}
