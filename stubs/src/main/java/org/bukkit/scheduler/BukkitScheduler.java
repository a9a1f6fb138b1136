// Stand-in for Bukkit's scheduler: runs tasks on the main thread's ticks, or on a thread of their own.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0L, 0L, false); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, false);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, true);
    }

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period, boolean async) {
        BukkitTask scheduled = new BukkitTask(plugin, task, delay, period, async);
        tasks.add(scheduled);
        return scheduled;
    }

    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(BukkitTask::cancel);
    }

    /** One server tick: runs each task whose delay has run out, then counts its period anew or drops it. */
    public void tick() {
        for (BukkitTask task : tasks) {
            if (!task.cancelled && --task.remaining <= 0) {
                if (task.async) {
                    new Thread(task.task).start();
                } else {
                    task.task.run();
                }
                if (task.period > 0) {
                    task.remaining = task.period;
                } else {
                    task.cancel();
                }
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
