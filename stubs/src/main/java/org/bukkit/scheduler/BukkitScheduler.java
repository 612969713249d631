// Stand-in for the Paper API: only the members that LoginSystem calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/** Tasks run on the server thread, which calls tick() 20 times a second. */
public class BukkitScheduler {
    private final class Task implements BukkitTask {
        private final int id = ++lastId;
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long next;

        private Task(Plugin plugin, Runnable runnable, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.next = currentTick + Math.max(1, delay);
        }

        @Override
        public int getTaskId() { return id; }
    }

    private final List<Task> tasks = new ArrayList<>();
    private int lastId;
    private long currentTick;

    public synchronized BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(new Task(plugin, task, 0, 0));
    }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(new Task(plugin, task, delay, Math.max(1, period)));
    }

    public synchronized void cancelTask(int taskId) {
        tasks.removeIf(task -> task.id == taskId);
    }

    private BukkitTask schedule(Task task) {
        tasks.add(task);
        return task;
    }

    /** Runs the tasks due at the next tick. A task cancelled by one that ran before it is skipped. */
    public void tick() {
        List<Task> due;
        synchronized (this) {
            currentTick++;
            due = tasks.stream().filter(task -> task.next <= currentTick).toList();
        }
        for (Task task : due) {
            synchronized (this) {
                if (!tasks.contains(task)) continue;
                if (task.period > 0) task.next = currentTick + task.period;
                else tasks.remove(task);
            }
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                task.plugin.getLogger().log(Level.WARNING, "Task " + task.id + " generated an exception", e);
            }
        }
    }
}
