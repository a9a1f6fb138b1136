/*
 * The listener turns a player-on-player damage event into a cancel-or-allow decision and optional
 * feedback. It first maps the damager to the responsible player and then asks the plugin's
 * TeamResolver for both players' teams. It then consults the plugin's per-team friendly-fire
 * setting. Switches are cached from the plugin config by reload(), which the constructor runs and
 * the plugin calls again on a reload command. Feedback is throttled per attacker, victim and team
 * in a timestamp map, which is pruned every ten minutes and cleared for a quitting player through
 * forget().
 */
package io.github.nordadex.friendlyfire;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LingeringPotion;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Trident;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * Cancels same-team player damage after checking LifeHeartsPro's API, and any player damage
 * while the teams cannot be resolved.
 */
final class DamageListener implements Listener {
    /**
     * The team is stored lower-cased, so "Red" and "red" share one cooldown entry.
     */
    private record FeedbackKey(UUID attacker, UUID victim, String team) {}

    private final FriendlyFirePlugin plugin;
    /**
     * Values are System.nanoTime() stamps of the last call for that key; entries stay until pruned
     * or forgotten.
     */
    private final Map<FeedbackKey, Long> feedbackCooldowns = new HashMap<>();
    private boolean protectProjectiles;
    private boolean protectTridents;
    private boolean protectPotions;
    private boolean protectWolves;
    private boolean bypassEnabled;
    private boolean attackerChat;
    private boolean victimChat;
    private boolean actionbarEnabled;
    private boolean soundEnabled;
    private long cooldownMillis;
    /**
     * This is a System.nanoTime() deadline, compared by canSendFeedback before each lookup.
     */
    private long nextPruneNanos;
    private String attackerActionbar;
    private String victimActionbar;

    DamageListener(FriendlyFirePlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    void reload() {
        FileConfiguration config = plugin.getConfig();
        this.protectProjectiles = config.getBoolean("rules.protect_projectiles", true);
        this.protectTridents = config.getBoolean("rules.protect_tridents", true);
        this.protectPotions = config.getBoolean("rules.protect_potions", true);
        this.protectWolves = config.getBoolean("rules.protect_wolves", false);
        this.bypassEnabled = config.getBoolean("rules.bypass_permission_enabled", true);
        // The value is clamped to 0..60000 ms, so 90000 becomes 60000 and -5 becomes 0, and 0
        // disables throttling entirely.
        this.cooldownMillis = Math.max(0L, Math.min(60_000L, config.getLong("feedback.cooldown_ms", 1_000L)));
        this.attackerChat = config.getBoolean("feedback.attacker_chat.enabled", true);
        this.victimChat = config.getBoolean("feedback.victim_chat.enabled", false);
        this.actionbarEnabled = config.getBoolean("feedback.actionbar.enabled", true);
        this.soundEnabled = config.getBoolean("feedback.sound.enabled", true);
        this.attackerActionbar = config.getString("feedback.actionbar.attacker",
                "&b&lFriendlyFire &8» &7Teammate damage was blocked.");
        this.victimActionbar = config.getString("feedback.actionbar.victim",
                "&b&lFriendlyFire &8» &7Your teammate could not damage you.");
        // Each reload pushes the next prune ten minutes (600,000,000,000 ns) out.
        this.nextPruneNanos = System.nanoTime() + 10L * 60L * 1_000_000_000L;
    }

    /**
     * HIGHEST runs after lower-priority handlers, and ignoreCancelled skips events they already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }

        Player attacker = resolveAttacker(event.getDamager());
        // Self-damage, such as a player's own arrow, is never blocked.
        if (attacker == null || attacker.getUniqueId().equals(victim.getUniqueId())) {
            return;
        }
        if (bypassEnabled && attacker.hasPermission("friendlyfireguard.bypass")) {
            return;
        }

        TeamResolver.TeamMatch match = plugin.getTeamResolver().resolve(attacker, victim);
        // When teams can't be resolved, damage between any two players is cancelled with no
        // feedback.
        if (!match.available()) {
            event.setCancelled(true);
            return;
        }

        if (match.sameTeam() && !plugin.isFriendlyFireEnabledForTeam(match.attackerTeam())) {
            event.setCancelled(true);
            // The damage stays cancelled even when the cooldown suppresses feedback.
            if (!canSendFeedback(attacker, victim, match.attackerTeam())) {
                return;
            }
            if (attackerChat) {
                attacker.sendMessage(plugin.locale("messages.friendlyfire_blocked"));
            }
            if (victimChat) {
                victim.sendMessage(plugin.locale("messages.friendlyfire_blocked_victim"));
            }
            if (actionbarEnabled) {
                // Both players get the action bar whenever it is enabled, independent of the two
                // chat flags.
                Chat.actionBar(attacker, plugin.localeManager().applyPrefix(attackerActionbar));
                Chat.actionBar(victim, plugin.localeManager().applyPrefix(victimActionbar));
            }
            if (soundEnabled) {
                plugin.getSoundManager().play(attacker, "friendlyfire_blocked_attacker");
                plugin.getSoundManager().play(victim, "friendlyfire_blocked_victim");
            }
        }
    }

    void forget(UUID playerId) {
        // Removes entries where the player appears in either role.
        feedbackCooldowns.keySet().removeIf(key -> key.attacker().equals(playerId)
                || key.victim().equals(playerId));
    }

    /**
     * Every call overwrites the stamp with now, so hits arriving less than the cooldown apart keep
     * feedback suppressed until a gap of at least the cooldown occurs.
     */
    private boolean canSendFeedback(Player attacker, Player victim, String team) {
        if (cooldownMillis <= 0L) {
            return true;
        }

        long now = System.nanoTime();
        if (now >= nextPruneNanos) {
            // With a 1000 ms cooldown, entries stamped more than 1,000,000,000 ns before now are
            // dropped.
            long expiry = now - cooldownMillis * 1_000_000L;
            feedbackCooldowns.values().removeIf(lastSent -> lastSent < expiry);
            nextPruneNanos = now + 10L * 60L * 1_000_000_000L;
        }

        FeedbackKey key = new FeedbackKey(attacker.getUniqueId(), victim.getUniqueId(),
                team.toLowerCase(Locale.ROOT));
        Long previous = feedbackCooldowns.put(key, now);
        // Example: previous 5.0e9, now 5.4e9, cooldown 1000 ms: 0.4e9 < 1e9, so false; a null
        // previous means first contact, so true.
        return previous == null || now - previous >= cooldownMillis * 1_000_000L;
    }

    /**
     * Returns the player responsible for the damage, or null when this listener should ignore the
     * hit.
     */
    private Player resolveAttacker(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }

        if (damager instanceof AreaEffectCloud cloud) {
            if (!protectPotions) {
                return null;
            }
            Object source = cloud.getSource();
            return source instanceof Player player ? player : null;
        }

        // Potions are projectiles too, so this check must come before the generic Projectile
        // branch to follow protectPotions instead of protectProjectiles.
        if (damager instanceof ThrownPotion || damager instanceof LingeringPotion) {
            return protectPotions && damager instanceof Projectile projectile
                    && projectile.getShooter() instanceof Player player ? player : null;
        }

        if (damager instanceof Projectile projectile) {
            // && binds tighter than ||, so a trident is ignored when projectiles are off, or when
            // tridents alone are off.
            if (!protectProjectiles || damager instanceof Trident && !protectTridents) {
                return null;
            }
            return projectile.getShooter() instanceof Player player ? player : null;
        }

        // Wolves count only when protection is on and the owner is a Player instance.
        if (protectWolves && damager instanceof Wolf wolf
                && wolf.getOwner() instanceof Player player) {
            return player;
        }

        return null;
    }
}
