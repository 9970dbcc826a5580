/*
 * Sends type-scoped reads, writes, removals and key listings to the distributed "dataentity"
 * cache, which is opened with an HA policy. Reads also count requests and hits, both overall and
 * per type. The constructor registers a backend timer task that clears the per-type counters once
 * more than 10000 types are tracked. Every 50th period the task also logs the overall hit rate and
 * top-N tables for types above a 5% request share. putType and getTypes reuse the put and getKeys
 * paths with the root type as the type.
 */
package kd.bos.cache.bd.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.bd.Configs;
import kd.bos.cache.bd.IDataEntityCache;
import kd.bos.cache.bd.impl.statistics.TopNStatistics;
import kd.bos.cache.bd.impl.statistics.TotalStatisticsInfo;
import kd.bos.cache.bd.m.CacheBackendTimer;
import kd.bos.cache.bd.m.t.CacheBackendTask;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RedisDataEntityCache implements IDataEntityCache {

    private final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("dataentity", new DistributeCacheHAPolicy());

    /**
     * Counts every requested key and every non-null result; neither counter is ever reset, so the
     * logged rate covers the cache's whole lifetime.
     */
    private final AtomicLong totalRequest = new AtomicLong();
    private final AtomicLong hitRequest = new AtomicLong();

    /**
     * Per-type hit and miss counters, created lazily on the first read of a type.
     */
    private final Map<String, TotalStatisticsInfo> typeStatistics = new ConcurrentHashMap<>();

    private static final Log log = LogFactory.getLog(RedisDataEntityCache.class);

    public RedisDataEntityCache() {
        // register backendTask
        CacheBackendTimer.registTask(new CacheBackendTask() {
            private long startAt = System.currentTimeMillis();

            @Override
            public void call(long periodNumber) {
                // Caps memory by dropping every per-type counter at once; the overall counters are
                // kept.
                if (typeStatistics.size() > 10000) {
                    typeStatistics.clear();
                }
                if (periodNumber % 50 == 0) {
                    // print records
                    TopNStatistics typeRequestTotalStatistics = new TopNStatistics();
                    TopNStatistics typeHitTotalStatistics = new TopNStatistics();
                    TopNStatistics typeHitRateStatistics = new TopNStatistics();
                    TopNStatistics typeMissRateStatistics = new TopNStatistics();

                    typeStatistics.forEach((type, v) -> {
                        long requestCount = v.getHitCount() + v.getMissCount();
                        // Only types with more than 5% of all requests are ranked, using integer
                        // percent; with 1000 total requests, 60 gives 6 and is included while 50
                        // gives 5 and is not. A share above 5 also ensures requestCount is
                        // non-zero for the rate divisions below.
                        if (totalRequest.get() > 0 && requestCount * 100 / totalRequest.get() > 5) {
                            typeRequestTotalStatistics.process(type, requestCount);
                            typeHitTotalStatistics.process(type, v.getHitCount());
                            typeHitRateStatistics.process(type, v.getHitCount() * 100L / requestCount);
                            typeMissRateStatistics.process(type, v.getMissCount() * 100L / requestCount);
                        }
                    });

                    StringBuilder sb = new StringBuilder();
                    // Cost is the time since the task was created, not since the last report.
                    sb.append("cost:").append(System.currentTimeMillis() - startAt).append(",");
                    sb.append("totalRequest:").append(totalRequest.get()).append(",");
                    sb.append("hitRequest:").append(hitRequest.get()).append(",");
                    // Double division, so before any request this prints NaN rather than throwing.
                    sb.append("hitRate:").append(hitRequest.get() * 1.0 / totalRequest.get()).append(",");
                    sb.append("\r\n");
                    sb.append("Type top Request :").append(typeRequestTotalStatistics).append(",");
                    sb.append("Type top Hit :").append(typeHitTotalStatistics).append(",");
                    sb.append("Type top HitRate :").append(typeHitRateStatistics).append(",");
                    sb.append("Type top MissRate :").append(typeMissRateStatistics).append(",");
                    log.info(Configs.LOG_KEY_WORDS + sb);
                }
            }

            @Override
            public String getName() {
                return "redisHitRateTask";
            }
        });
    }

    @Override
    public List<String> get(String type, String[] keys) {
        TotalStatisticsInfo statisticsInfo = typeStatistics.computeIfAbsent(type, k -> new TotalStatisticsInfo());
        // Requests are counted per key before the remote call, so a call that fails still counts
        // as requests.
        totalRequest.addAndGet(keys.length);
        List<String> ls = cache.get(type, keys);
        // Each null element counts as a miss and each non-null one as a hit.
        ls.forEach(v -> {
            if (v != null) {
                hitRequest.addAndGet(1);
                statisticsInfo.incrementHit();
            } else {
                statisticsInfo.incrementMiss();
            }
        });
        return ls;
    }

    @Override
    public void remove(String type, String[] keys) {
        cache.remove(type, keys);
    }

    @Override
    public void remove(String[] keys) {
        cache.remove(keys);
    }

    @Override
    public void remove(String key) {

        cache.remove(key);
    }

    @Override
    public List<String> getKeys(String type) {

        return cache.getKeys(type);
    }

    @Override
    public String get(String type, String key) {
        TotalStatisticsInfo statisticsInfo = typeStatistics.computeIfAbsent(type, k -> new TotalStatisticsInfo());
        totalRequest.incrementAndGet();
        String value = cache.get(type, key);
        if (value != null) {
            statisticsInfo.incrementHit();
            hitRequest.incrementAndGet();
        } else {
            statisticsInfo.incrementMiss();
        }
        return value;
    }

    @Override
    public boolean existPreGet(String type, String key) {
        // Checks presence only and leaves every hit and miss counter unchanged.
        return cache.contains(type, key);
    }

    @Override
    public void putType(String rootType, Map<String, String> subtype, int defaultTimeout) {
        put(rootType, subtype, defaultTimeout);
    }

    @Override
    public List<String> getTypes(String rootType) {
        return getKeys(rootType);
    }

    @Override
    public void put(String type, Map<String, String> keyValues, int timeout, TimeUnit timeUnit) {
        cache.put(type, keyValues, timeout, timeUnit);
    }
}
