/* Stand-in for Velocity's ScheduledTask. */
package com.velocitypowered.api.scheduler;

import java.util.concurrent.Future;

/**
 * This class offers only cancel, without Velocity's plugin and status.
 */
public final class ScheduledTask {

    private final Future<?> future;

    ScheduledTask(Future<?> future) {
        this.future = future;
    }

    public void cancel() {
        future.cancel(false);
    }
}
