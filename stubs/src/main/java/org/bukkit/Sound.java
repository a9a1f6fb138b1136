// Stand-in for Bukkit's Sound: the names that the plug-in's sounds.yml uses.
package org.bukkit;

/**
 * Only these; Bukkit has many more.
 */
public enum Sound {
    BLOCK_NOTE_BLOCK_BASS, BLOCK_NOTE_BLOCK_PLING, ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_PLAYER_LEVELUP,
    ENTITY_VILLAGER_NO, ITEM_SHIELD_BLOCK, UI_BUTTON_CLICK
}
