// Stand-in for the Paper API: a task on a scheduler.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
