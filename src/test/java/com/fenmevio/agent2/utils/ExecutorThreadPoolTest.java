/*
 * Checks that ExecutorThreadPool runs a task at once and another after 50 ms. It also checks that
 * a task scheduled for 300 ms is dropped when stop is called before that delay ends.
 */
package com.fenmevio.agent2.utils;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecutorThreadPoolTest {
    @Test
    void runsBackgroundTasksUntilStopped() throws Exception {
        ExecutorThreadPool pool = new ExecutorThreadPool(1);
        pool.start();
        CountDownLatch ran = new CountDownLatch(2);
        AtomicBoolean late = new AtomicBoolean();
        pool.background(ran::countDown);
        pool.background(ran::countDown, 50, TimeUnit.MILLISECONDS);
        pool.background(() -> late.set(true), 300, TimeUnit.MILLISECONDS);
        // The latch reaches zero only after both tasks have run, and the test waits at most 2 s
        // for it.
        assertTrue(ran.await(2, TimeUnit.SECONDS));
        pool.stop();
        // Waits past the 300 ms mark, so the dropped task would have set the flag had it run.
        Thread.sleep(500);

        assertFalse(late.get());
    }
}
