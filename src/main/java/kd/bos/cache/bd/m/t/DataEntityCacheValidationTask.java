/*
 * Drops local data-entity cache entries that were created before a change recorded by StateManage.
 * Every 10th tick it checks types changed in the last three periods and removes those whole types.
 * Every 5th tick it checks type-and-key pairs from the last two periods and removes only those
 * keys. Ticks divisible by 10 run both checks.
 */
package kd.bos.cache.bd.m.t;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.bd.impl.LocalDataEntityCache;
import kd.bos.cache.bd.m.StateManage;

public class DataEntityCacheValidationTask implements CacheBackendTask {

    private Map<String, LocalDataEntityCache.ExpiredInfo> cacheKeyMap;
    private LocalDataEntityCache cache;

    public DataEntityCacheValidationTask(LocalDataEntityCache cache,
                                         Map<String, LocalDataEntityCache.ExpiredInfo> expireKeyMap) {
        this.cacheKeyMap = expireKeyMap;
        this.cache = cache;
    }

    @Override
    public void call(long periodNumber) {

        if (periodNumber % 10 == 0) {
            if (!cacheKeyMap.isEmpty()) {
                Set<String> removeset = new HashSet<>(4);
                Map<String, String> modifiedTypesMap = StateManage.instance().getLastModifyType(3);
                modifiedTypesMap.forEach((k, v) -> {
                    LocalDataEntityCache.ExpiredInfo expiredInfo = cacheKeyMap.get(k);
                    // Compares the local creation time with the change stamp as numbers; an entry
                    // created before the change is stale.
                    if (expiredInfo != null && expiredInfo.getCreateAt() < Long.parseLong(v)) {
                        removeset.add(k);
                    }
                });
                // Removal happens in one call, after the scan.
                cache.removeLocal(removeset.toArray(new String[0]));
            }
        }

        // typeandkey
        if (periodNumber % 5 == 0) {
            if (!cacheKeyMap.isEmpty()) {

                Map<String, String> modifiedKeysMap = StateManage.instance().getLastModifyKey(2);
                modifiedKeysMap.forEach((k, v) -> {
                    // Splits the field into type and key; a field that does not give exactly two
                    // parts is skipped.
                    String[] pair = k.split(StateManage.TYPEANDKEYSPLIT);
                    if (pair != null && pair.length == 2) {
                        String type = pair[0];
                        String key = pair[1];
                        LocalDataEntityCache.ExpiredInfo expiredInfo = cacheKeyMap.get(type);
                        if (expiredInfo != null && expiredInfo.getCreateAt() < Long.parseLong(v)) {
                            // Removes only the changed key within its type.
                            cache.removeLocal(type, new String[]{key});
                        }
                    }
                });
            }
        }

    }

    @Override
    public String getName() {
        return "DataEntityCacheValidationTask";
    }
}
