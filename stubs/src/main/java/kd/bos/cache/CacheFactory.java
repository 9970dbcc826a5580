/*
 * In this stub every shared cache shares one Jedis pool, and any policy argument is ignored.
 */
package kd.bos.cache;

import redis.clients.jedis.JedisPooled;

/**
 * Stand-in for the platform's cache factory: every shared cache it gives is kept on one Redis
 * server, at the settings cache.redis.host and cache.redis.port (this machine, 6379, by default).
 */
public class CacheFactory {

    private static final CacheFactory commonCacheFactory = new CacheFactory();

    private final JedisPooled jedis = new JedisPooled(System.getProperty("cache.redis.host", "localhost"),
            Integer.getInteger("cache.redis.port", 6379));

    public static CacheFactory getCommonCacheFactory() {
        return commonCacheFactory;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String name) {
        return new DistributeSessionlessCache(jedis, name);
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String name, DistributeCacheHAPolicy policy) {
        return getDistributeSessionlessCache(name);
    }
}
