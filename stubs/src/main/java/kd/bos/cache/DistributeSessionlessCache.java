/*
 * In this stub the cache name only prefixes Redis keys, and puts of empty maps or gets of no keys
 * never reach Redis.
 */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.JedisPooled;

/**
 * Stand-in for the platform's shared cache, kept in Redis: a type is a hash of its keys, a counter
 * is a number, a set is a set, and a timeout is the Redis key's expiry (none when not positive).
 * Every Redis key starts with the cache's name, which keeps it apart from other names.
 */
public class DistributeSessionlessCache {

    private final JedisPooled jedis;
    private final String prefix;

    DistributeSessionlessCache(JedisPooled jedis, String name) {
        this.jedis = jedis;
        this.prefix = name + ":";
    }

    private void expire(String redisKey, long millis) {
        if (millis > 0) {
            jedis.pexpire(redisKey, millis);
        }
    }

    public void put(String type, Map<String, String> keyValues, int timeout) {
        put(type, keyValues, timeout, TimeUnit.SECONDS);
    }

    public void put(String type, Map<String, String> keyValues, int timeout, TimeUnit timeUnit) {
        if (keyValues.isEmpty()) {
            return;
        }
        jedis.hset(prefix + type, keyValues);
        expire(prefix + type, timeUnit.toMillis(timeout));
    }

    /**
     * One value a key, in key order, with null where a key is absent.
     */
    public List<String> get(String type, String[] keys) {
        return keys.length == 0 ? new ArrayList<>() : jedis.hmget(prefix + type, keys);
    }

    public String get(String type, String key) {
        return jedis.hget(prefix + type, key);
    }

    public List<String> getKeys(String type) {
        return new ArrayList<>(jedis.hkeys(prefix + type));
    }

    public Map<String, String> getAll(String key) {
        return new HashMap<>(jedis.hgetAll(prefix + key));
    }

    public boolean contains(String type, String key) {
        return jedis.hexists(prefix + type, key);
    }

    public void remove(String type, String[] keys) {
        if (keys.length > 0) {
            jedis.hdel(prefix + type, keys);
        }
    }

    public void put(String key, String value, int timeout) {
        jedis.set(prefix + key, value);
        expire(prefix + key, TimeUnit.SECONDS.toMillis(timeout));
    }

    public String get(String key) {
        return jedis.get(prefix + key);
    }

    /**
     * Puts one field of the map kept under key.
     */
    public void put(String key, String field, String value, int timeout) {
        jedis.hset(prefix + key, field, value);
        expire(prefix + key, TimeUnit.SECONDS.toMillis(timeout));
    }

    public void remove(String key) {
        jedis.del(prefix + key);
    }

    public void remove(String[] keys) {
        for (String key : keys) {
            remove(key);
        }
    }

    /**
     * Adds one to the counter and gives its new value; each call sets the expiry anew.
     */
    public long inc(String key, int timeout, TimeUnit timeUnit) {
        long value = jedis.incr(prefix + key);
        expire(prefix + key, timeUnit.toMillis(timeout));
        return value;
    }

    public void addToSet(String key, String[] values, int timeout) {
        jedis.sadd(prefix + key, values);
        expire(prefix + key, TimeUnit.SECONDS.toMillis(timeout));
    }

    public String[] getSetValues(String key) {
        return jedis.smembers(prefix + key).toArray(new String[0]);
    }
}
