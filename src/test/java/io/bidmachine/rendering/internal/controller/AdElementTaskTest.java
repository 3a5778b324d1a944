/*
 * Checks that an AdElementTask runs its wrapped element once, skips it after cancel, and catches a
 * thrown error, logging it under ErrorLogger instead of passing it on.
 */
package io.bidmachine.rendering.internal.controller;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AdElementTaskTest {
    @Test
    public void runExecutesTheElementUnlessCancelled() {
        AtomicInteger runs = new AtomicInteger();
        new AdElementTask(runs::incrementAndGet).run();
        assertEquals(1, runs.get());

        AdElementTask cancelled = new AdElementTask(runs::incrementAndGet);
        // The task is cancelled before run, so the counter stays at 1 from the first task.
        cancelled.cancel();
        cancelled.run();
        assertEquals(1, runs.get());
    }

    @Test
    public void failingElementIsLoggedAndTheRunReturns() {
        new AdElementTask(() -> {
            throw new IllegalStateException("render failed");
        }).run();
        // Reaching this line shows that run did not rethrow; the logged throwable is the one the
        // element threw.
        assertEquals("render failed", ShadowLog.getLogsForTag("ErrorLogger").get(0).throwable.getMessage());
    }
}
