// Stand-in for the Bukkit API's BukkitTask, with the one member that SchedulerCompat calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
