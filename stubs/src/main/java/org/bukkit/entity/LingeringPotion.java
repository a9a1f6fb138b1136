// Stand-in for Bukkit's LingeringPotion.
package org.bukkit.entity;

public class LingeringPotion extends ThrownPotion {
    public LingeringPotion(Entity shooter) { super(shooter); }
}
