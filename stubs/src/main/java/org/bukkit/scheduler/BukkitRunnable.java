package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Stand-in for BukkitRunnable: a task that schedules and cancels itself. */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized BukkitTask runTask(Plugin plugin) { return setup(Bukkit.getScheduler().runTask(plugin, this)); }
    public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) { return setup(Bukkit.getScheduler().runTaskLater(plugin, this, delay)); }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return setup(Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period));
    }

    private BukkitTask setup(BukkitTask scheduled) {
        // A second schedule here is first created and then cancelled before the exception. Bukkit
        // throws before scheduling anything.
        if (task != null) {
            scheduled.cancel();
            throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        }
        task = scheduled;
        return scheduled;
    }

    public synchronized boolean isCancelled() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        return task.isCancelled();
    }

    public synchronized void cancel() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        task.cancel();
    }
}
