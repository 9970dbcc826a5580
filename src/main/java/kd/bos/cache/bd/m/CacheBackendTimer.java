/*
 * Runs one background timer that drives every registered CacheBackendTask. The static block starts
 * the timer when the class is first loaded. On each tick, one backend cycle period apart, it
 * increments a shared period counter and calls each task in turn with the new count, so a task can
 * act only on every Nth tick. Tasks are added with registTask and found by name with getTask.
 */
package kd.bos.cache.bd.m;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.bd.Configs;
import kd.bos.cache.bd.m.t.CacheBackendTask;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CacheBackendTimer {
    /**
     * Tick counter shared by all tasks; the first tick passes 1.
     */
    private static AtomicLong periodNumber = new AtomicLong(0L);
    /**
     * Copy-on-write, so a task can be registered while a tick is iterating the list.
     */
    private static List<CacheBackendTask> tasks = new CopyOnWriteArrayList<>();
    private static final Log LOGGER = LogFactory.getLog(CacheBackendTimer.class);

    static {
        Timer timer = new Timer("BaseDataCacheBackendTimer");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                periodNumber.getAndIncrement();
                tasks.forEach(task -> {
                    // A failing task is logged, and the remaining tasks still run on this tick.
                    try {
                        task.call(periodNumber.get());
                    } catch (Exception e) {
                        LOGGER.error(task.getName() + " run task error", e);
                    }
                });
            }
        }, Configs.backendTimerCyclePeriod(), Configs.backendTimerCyclePeriod());
    }

    public static void registTask(CacheBackendTask task) {
        tasks.add(task);
    }

    public static CacheBackendTask getTask(String name) {
        // Returns the first task with a matching name, or null if none matches.
        return tasks.stream().filter(t -> t.getName().equals(name)).findFirst().orElse(null);
    }
}
