// Stand-in for the Paper API: only the members that LoginSystem calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
}
