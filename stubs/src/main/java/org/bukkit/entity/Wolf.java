// Stand-in for Bukkit's Wolf: a tamed wolf and its owner.
package org.bukkit.entity;

public class Wolf implements Entity {
    private final Entity owner;

    public Wolf(Entity owner) { this.owner = owner; }

    public Entity getOwner() { return owner; }
}
