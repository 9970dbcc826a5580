/*
 * Tests RedisDataEntityCache, which the factory gives when bos.dataentity.cache.type is not set,
 * against the Redis server of the stub CacheFactory. Data stays in Redis between runs, so each
 * test first removes its types. The sub-type list written by putType is one shared list that local
 * and Redis caches both read and write.
 */
package kd.bos.cache.bd.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.cache.bd.BaseDataCacheFactory;
import kd.bos.cache.bd.IDataEntityCache;
import kd.bos.cache.bd.LogCapture;
import kd.bos.cache.bd.m.CacheBackendTimer;

class RedisDataEntityCacheTest {

    private static List<String> sorted(List<String> list) {
        list.sort(null);
        return list;
    }

    @Test
    void passesCallsToTheSharedCacheAndReportsTheHitRate() {
        IDataEntityCache cache = BaseDataCacheFactory.getCache();
        assertInstanceOf(RedisDataEntityCache.class, cache);
        cache.remove(new String[]{"bd_redis_a", "bd_redis_b"});

        cache.put("bd_redis_a", Map.of("1", "one", "2", "two"), 600);
        cache.put("bd_redis_b", Map.of("1", "one"), 600, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("one", null), cache.get("bd_redis_a", new String[]{"1", "9"}));
        assertEquals("two", cache.get("bd_redis_a", "2"));
        assertEquals(Arrays.asList("1", "2"), sorted(cache.getKeys("bd_redis_a")));
        assertTrue(cache.existPreGet("bd_redis_a", "1"));

        cache.remove("bd_redis_a", new String[]{"1"});
        assertFalse(cache.existPreGet("bd_redis_a", "1"));
        cache.remove("bd_redis_a");
        cache.remove(new String[]{"bd_redis_b"});
        assertTrue(cache.getKeys("bd_redis_a").isEmpty());
        assertNull(cache.get("bd_redis_b", "1"));

        // The expected line follows from the gets above. The array get makes 2 requests with 1
        // hit, the get of key 2 is 1 hit, and the last get is 1 miss: 4 requests, 2 hits, rate
        // 0.5. The existPreGet and getKeys calls add nothing to the count.
        String log = LogCapture.capture(() -> CacheBackendTimer.getTask("redisHitRateTask").call(50));
        assertTrue(log.contains("totalRequest:4,hitRequest:2,hitRate:0.5"), log);
    }

    @Test
    void subTypesAreSharedByBothKinds() {
        IDataEntityCache redis = BaseDataCacheFactory.getCache();
        // The setting is switched just long enough to get a local cache, then cleared so that the
        // rest runs on Redis.
        System.setProperty("bos.dataentity.cache.type", "local");
        IDataEntityCache local = BaseDataCacheFactory.getCache();
        System.clearProperty("bos.dataentity.cache.type");
        redis.remove("bd_root");

        // A list written through the local cache is read through the Redis one and the other way
        // round; both lists are sorted before comparing.
        local.putType("bd_root", Map.of("bd_root[1]", "", "bd_root[2]", ""), 600);
        assertEquals(Arrays.asList("bd_root[1]", "bd_root[2]"), sorted(redis.getTypes("bd_root")));
        redis.putType("bd_root", Map.of("bd_root[3]", ""), 600);
        assertEquals(Arrays.asList("bd_root[1]", "bd_root[2]", "bd_root[3]"), sorted(local.getTypes("bd_root")));
    }

    @Test
    void sequenceIdsIncrease() {
        // Two calls in a row must give a larger id the second time.
        long first = SequenceIdUtils.gen();
        assertTrue(SequenceIdUtils.gen() > first);
    }
}
