/*
 * Pool lifecycle contract: start and stop the pool, and run tasks immediately or after a delay.
 */
package com.fenmevio.agent2.utils;

import java.util.concurrent.TimeUnit;

public interface ThreadPool {
    void start();

    void stop();

    void background(final Runnable task);

    void background(final Runnable task, long delay, TimeUnit timeUnit);
}
