/*
 * Owns two daemon threads named "DHLogger": a single-thread executor that runs posted tasks one at
 * a time in submission order, and a scheduler for repeating tasks. Code that posts a task and
 * waits for it, as the crash handler does, relies on that order.
 */
package com.dh.log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The log's threads: one that runs the handlers in order, one for the periodic checks.
 */
public final class DHExecutorManager {

    private static final ThreadFactory FACTORY = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "DHLogger");
            // Daemon threads never hold the process open on their own.
            thread.setDaemon(true);
            return thread;
        }
    };

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(FACTORY);

    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(FACTORY);

    public static void post(Runnable runnable) {
        WORKER.execute(runnable);
    }

    public static void scheduleWithFixedDelay(Runnable runnable, long initialDelay, long delay, TimeUnit unit) {
        // The delay counts from the end of one run to the start of the next; a run that throws
        // stops all later runs of that task.
        SCHEDULER.scheduleWithFixedDelay(runnable, initialDelay, delay, unit);
    }
}
