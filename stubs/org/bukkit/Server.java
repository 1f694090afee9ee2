// Stand-in for the Bukkit API's Server, with the one member that SchedulerCompat calls.
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    BukkitScheduler getScheduler();
}
