// Stand-in for Bukkit's AreaEffectCloud: a lingering potion's cloud, and who made it.
package org.bukkit.entity;

public class AreaEffectCloud implements Entity {
    private final Entity source;

    public AreaEffectCloud(Entity source) { this.source = source; }

    public Entity getSource() { return source; }
}
