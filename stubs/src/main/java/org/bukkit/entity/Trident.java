// Stand-in for Bukkit's Trident.
package org.bukkit.entity;

public class Trident extends Projectile {
    public Trident(Entity shooter) { super(shooter); }
}
