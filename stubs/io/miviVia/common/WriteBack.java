// Stand-in for the MiviVia SDK: runs a task on its executor after writeBack() marked it dirty.
package io.miviVia.common;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WriteBack {
    private static final Logger LOG = Logger.getLogger(WriteBack.class.getSimpleName());

    private final Runnable task;
    private final AtomicBoolean dirty = new AtomicBoolean();
    private final ScheduledFuture<?> future;

    /** Checks every period (first after initialDelay) and runs the task when it was marked dirty. */
    public WriteBack(ScheduledExecutorService executor, long initialDelay, long period, TimeUnit unit, Runnable task) {
        this.task = task;
        this.future = executor.scheduleWithFixedDelay(this::runIfDirty, initialDelay, period, unit);
    }

    /** Marks the data dirty; the task runs at the next check. */
    public void writeBack() {
        dirty.set(true);
    }

    /** Stops the checks and runs a pending write on the calling thread. */
    public void shutdown() {
        future.cancel(false);
        runIfDirty();
    }

    private void runIfDirty() {
        if (dirty.getAndSet(false)) {
            try {
                task.run();
            } catch (RuntimeException ex) {
                LOG.log(Level.WARNING, "Write back failed", ex);
            }
        }
    }
}
