// Stand-in for Folia's ScheduledTask, with the one member that SchedulerCompat calls.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
