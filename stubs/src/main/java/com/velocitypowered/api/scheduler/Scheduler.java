/* Stand-in for Velocity's Scheduler: runs tasks on one daemon thread. */
package com.velocitypowered.api.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Scheduler {

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Velocity Task Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public TaskBuilder buildTask(Object plugin, Runnable task) {
        return new TaskBuilder(task);
    }

    public final class TaskBuilder {
        private final Runnable task;
        private long delayMillis;
        private long repeatMillis;

        private TaskBuilder(Runnable task) {
            this.task = task;
        }

        public TaskBuilder delay(long time, TimeUnit unit) {
            delayMillis = unit.toMillis(time);
            return this;
        }

        public TaskBuilder repeat(long time, TimeUnit unit) {
            repeatMillis = unit.toMillis(time);
            return this;
        }

        public ScheduledTask schedule() {
            // A repeating task that throws is stopped by the executor without any log, whereas
            // Velocity catches and logs the error.
            return new ScheduledTask(repeatMillis > 0
                    ? executor.scheduleAtFixedRate(task, delayMillis, repeatMillis, TimeUnit.MILLISECONDS)
                    : executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS));
        }
    }
}
