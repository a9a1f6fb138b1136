// Stand-in for Bukkit's Projectile, such as an arrow: it remembers who shot it.
package org.bukkit.entity;

public class Projectile implements Entity {
    private final Entity shooter;

    public Projectile(Entity shooter) { this.shooter = shooter; }

    public Entity getShooter() { return shooter; }
}
