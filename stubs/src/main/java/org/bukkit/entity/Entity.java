// Stand-in for Bukkit's Entity: anything in the world that can deal or take damage.
package org.bukkit.entity;

public interface Entity {}
