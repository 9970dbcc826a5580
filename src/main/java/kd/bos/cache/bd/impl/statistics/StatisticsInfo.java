/*
 * Hit and miss counters shared by the current, per-type and total statistics; atomic increments
 * keep counts exact under concurrency, though the int values wrap past Integer.MAX_VALUE.
 */
package kd.bos.cache.bd.impl.statistics;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class StatisticsInfo {
    /**
     * 当前未命中数
     */
    protected final AtomicInteger missCount = new AtomicInteger(0);
    /**
     * 当前命中数
     */
    protected final AtomicInteger hitCount = new AtomicInteger(0);


    public void incrementMiss() {
        missCount.incrementAndGet();
    }

    public void incrementHit() {
        hitCount.incrementAndGet();
    }

    public int getMissCount() {
        return missCount.get();
    }

    public int getHitCount() {
        return hitCount.get();
    }
}
