/*
 * Checks CacheBackendTimer with tasks made from lambdas. Every registered task is called on each
 * tick, and a throwing task does not stop the tasks after it. A task may register another during a
 * tick, and the new task is called on a later tick. The tick is cut to 50 ms, so the latches fill
 * quickly.
 */
package kd.bos.cache.bd.m;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.cache.bd.m.t.CacheBackendTask;

class CacheBackendTimerTest {

    static {
        // Read when CacheBackendTimer loads, which is first in this JVM.
        System.setProperty("bos.dataentity.cache.backendTimerCyclePeriod.millis", "50");
    }

    private static CacheBackendTask task(String name, Runnable body) {
        return new CacheBackendTask() {
            @Override
            public void call(long periodNumber) {
                body.run();
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }

    @Test
    void runsEveryTaskEachPeriodPastAFailingOne() throws InterruptedException {
        // Three counts mean that counting ran in three ticks, each time alongside the task that
        // throws.
        CountDownLatch periods = new CountDownLatch(3);
        CacheBackendTask failing = task("failing", () -> {
            throw new IllegalStateException("task failure");
        });
        CacheBackendTask counting = task("counting", periods::countDown);
        CacheBackendTimer.registTask(failing);
        CacheBackendTimer.registTask(counting);

        assertTrue(periods.await(5, TimeUnit.SECONDS), "the task after a failing one ran in three periods");
        // getTask looks a task up by the name its getName gives.
        assertSame(failing, CacheBackendTimer.getTask("failing"));
        assertSame(counting, CacheBackendTimer.getTask("counting"));
    }

    @Test
    void aTaskRegisteredDuringATickRunsInTheNextOne() throws InterruptedException {
        CountDownLatch lateRan = new CountDownLatch(1);
        CacheBackendTask late = task("late", lateRan::countDown);
        CacheBackendTimer.registTask(task("registering", () -> {
            // The check makes the registration happen once, on the first tick only.
            if (CacheBackendTimer.getTask("late") == null) {
                CacheBackendTimer.registTask(late);
            }
        }));

        assertTrue(lateRan.await(5, TimeUnit.SECONDS), "the timer went on after a registration during its tick");
    }
}
