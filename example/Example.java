/*
 * Runs the base data cache once from end to end. The factory picks the local or the Redis
 * implementation, and the same put, get, remove and getKeys calls then go to whichever was picked.
 * Statistics are printed only when isDistributeCache is false, as it is for the local kind.
 */
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.bd.BaseDataCacheFactory;
import kd.bos.cache.bd.IDataEntityCache;
import kd.bos.cache.bd.impl.statistics.Statistics;

/**
 * Puts a type's keys and values in the cache that bos.dataentity.cache.type names, reads them
 * back, removes a key and reads again.
 */
public class Example {

    public static void main(String[] args) {
        IDataEntityCache cache = BaseDataCacheFactory.getCache();
        System.out.println("cache: " + cache.getClass().getSimpleName());

        Map<String, String> values = new HashMap<>();
        values.put("1001", "{\"number\":\"CNY\",\"name\":\"Yuan\"}");
        values.put("1002", "{\"number\":\"USD\",\"name\":\"Dollar\"}");
        cache.put("bd_currency", values, 600);

        String[] keys = {"1001", "1002"};
        System.out.println("read back: " + cache.get("bd_currency", keys));
        cache.remove("bd_currency", new String[]{"1002"});
        // The array form of get gives one value per key, in key order, with null for a key not
        // cached, so this read ends in null.
        System.out.println("after removing 1002: " + cache.get("bd_currency", keys));
        System.out.println("keys: " + cache.getKeys("bd_currency"));

        if (!BaseDataCacheFactory.isDistributeCache()) {
            System.out.println("statistics: " + Statistics.getStatisticsInfo());
        }
        // The cache's background timer thread is not a daemon.
        System.exit(0);
    }
}
