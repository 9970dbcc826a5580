/*
 * Evicts local data-entity cache entries whose expiry time has passed, on every timer tick
 * whatever the tick count. It reads the shared expiry map to pick keys, then passes them to the
 * local cache in one removal call.
 */
package kd.bos.cache.bd.m.t;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.bd.impl.LocalDataEntityCache;
import kd.bos.util.SafeLogUtils;

public class DataEntityCacheTimeExpireTask implements CacheBackendTask {
    private LocalDataEntityCache cache;
    private Map<String, LocalDataEntityCache.ExpiredInfo> expireKeyMap;

    public DataEntityCacheTimeExpireTask(LocalDataEntityCache cache,
                                         Map<String, LocalDataEntityCache.ExpiredInfo> expireKeyMap) {
        this.cache = cache;
        this.expireKeyMap = expireKeyMap;
    }

    @Override
    public void call(long periodNumber) {
        // Keys are collected first and removed after the scan, not during it.
        Set<String> removeset = new HashSet<>();
        try {
            expireKeyMap.forEach(
                    (k, v) -> {
                        if (System.currentTimeMillis() > v.getExpiredAt()) {
                            removeset.add(k);
                        }
                    }
            );
        } catch (Exception e) {
            // A failure during the scan is logged, and the keys found so far are still removed.
            SafeLogUtils.none(getClass(), "call error", e);
        }
        cache.removeLocal(removeset.toArray(new String[0]));
    }

    @Override
    public String getName() {
        return "DataEntityCacheTimeExpireTask";
    }
}
