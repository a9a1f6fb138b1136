// Stand-in for Bukkit's BukkitTask: a scheduled task, counted down in server ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public final class BukkitTask {
    final Plugin plugin;
    final Runnable task;
    final long period;
    final boolean async;
    long remaining;
    volatile boolean cancelled;

    BukkitTask(Plugin plugin, Runnable task, long delay, long period, boolean async) {
        this.plugin = plugin;
        this.task = task;
        this.remaining = delay;
        this.period = period;
        this.async = async;
    }

    public void cancel() { cancelled = true; }
}
