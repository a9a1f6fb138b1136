// Stand-in for Bukkit's Command: a server command.
package org.bukkit.command;

public abstract class Command {}
