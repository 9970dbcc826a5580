/*
 * Job run on each backend timer tick, given the tick count and named for lookup.
 */
package kd.bos.cache.bd.m.t;

public interface CacheBackendTask {
    void call(long periodNumber);
    String getName();
}
