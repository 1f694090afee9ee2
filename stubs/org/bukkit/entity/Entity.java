// Stand-in for the Bukkit API's Entity, with the scheduler that SchedulerCompat looks up and the
// remove() that its callers use to take an entity out of the world.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

public interface Entity {
    EntityScheduler getScheduler();

    void remove();
}
