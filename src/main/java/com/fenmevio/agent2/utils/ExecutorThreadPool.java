package com.fenmevio.agent2.utils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorThreadPool implements ThreadPool {
    private final int poolSize;
    private ScheduledThreadPoolExecutor executor;

    public ExecutorThreadPool(int poolSize) {
        this.poolSize = poolSize;
    }

    @Override
    public void start() {
        executor = new ScheduledThreadPoolExecutor(poolSize);
        // Delayed tasks still waiting at stop are dropped rather than run.
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    /**
     * A run in progress may finish; no new run starts.
     */
    @Override
    public void stop() {
        executor.shutdown();
    }

    @Override
    public void background(final Runnable task) {
        executor.execute(task);
    }

    @Override
    public void background(final Runnable task, long delay, TimeUnit timeUnit) {
        executor.schedule(task, delay, timeUnit);
    }

    /**
     * Repeats the task every period, starting after initialDelay, both in the given timeUnit.
     */
    public void schedule(final Runnable task, long initialDelay, long period, TimeUnit timeUnit) {
        executor.scheduleAtFixedRate(task, initialDelay, period, timeUnit);
    }
}
