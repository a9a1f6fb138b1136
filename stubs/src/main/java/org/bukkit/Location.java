// Stand-in for Bukkit's Location: where a player stands.
package org.bukkit;

public record Location(double x, double y, double z) {}
