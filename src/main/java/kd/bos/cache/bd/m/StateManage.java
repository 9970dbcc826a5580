/*
 * Records when cached data-entity types and keys change, in a distributed cache, so that each node
 * can find recent changes and drop stale local copies. Writers call setModifyTime, which stores a
 * sequence id as the stamp. The stamp goes into per-key entries and into hashes bucketed by
 * time-of-day periods of lastNMinute minutes. Readers call getLastModifyType or getLastModifyKey,
 * which merge the last few buckets. Types longer than 50 characters are stored as a hash, with a
 * reverse set so readers can map them back. Per-period change counts decide whether a type has had
 * too many changes.
 */
package kd.bos.cache.bd.m;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.bd.Configs;
import kd.bos.cache.bd.impl.SequenceIdUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.SafeLogUtils;

public class StateManage {

    private final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("dataentity", new DistributeCacheHAPolicy());

    /**
     * Local copy of per-key stamps read by getModifyTime, including the -2 absent marker, kept for
     * getKeyLocalTimeOut milliseconds.
     */
    private final Cache<String, Long> keyCache = CacheBuilder.newBuilder()
            .expireAfterWrite(Configs.getKeyLocalTimeOut(), TimeUnit.MILLISECONDS).build();
    private static final int lastNMinute;
    static {
        // Period length in minutes, default 3; the modulo keeps it within 0 to 59.
        lastNMinute = Integer.getInteger("bos.dataentity.cache.saveLastNMinute", 3) % 60;
    }

    private static final String KEYPREFIX = Configs.BASECACHECACHEKEY_PREFIX + "+lastmodify_";
    private static final String SHORTTYPEKEYPREFIX = Configs.BASECACHECACHEKEY_PREFIX + "shorttype";
    private static final String LASTMODIFY_TYPES = Configs.BASECACHECACHEKEY_PREFIX + "_lastmodify_types_";
    private static final String LASTMODIFY_KEYS = Configs.BASECACHECACHEKEY_PREFIX + "_lastmodify_keys_";
    public static final String TYPEANDKEYSPLIT = "_@_";

    /**
     * Change counters keyed by type prefix plus period string. Entries live lastNMinute*2+1
     * minutes (7 with the default), which is past the end of their period.
     */
    private final Cache<String, KeySubChangeSize> keySubSizeCache = CacheBuilder.newBuilder()
            .expireAfterWrite(lastNMinute * 2 + 1, TimeUnit.MINUTES).build();

    /**
     * Maps a short type to its real types; each entry is read again from the distributed cache at
     * most once a minute.
     */
    private Cache<String, Set<String>> shortTypeMaps = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES).build();
    /**
     * Real types whose short form this node added to the distributed set within the last minute.
     */
    private Cache<String, String> shortTypeRecordMaps = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES).build();

    private static Log log = LogFactory.getLog(StateManage.class);

    /**
     * Lazily created singleton: the JVM initialises Holder once, on the first call to instance().
     */
    private static class Holder {
        private final static StateManage instance = new StateManage();
    }

    public static StateManage instance() {
        return Holder.instance;
    }

    public void setModifyTime(String key) {
        String modifyTime = String.valueOf(SequenceIdUtils.gen());
        cache.put(KEYPREFIX + key, modifyTime, Configs.getStateModifyTimeExpire());

        // The key itself is recorded as a type field in the current period's hash, so type-level
        // readers see it within the next few periods.
        cache.put(LASTMODIFY_TYPES + getMinutePeriodStr(), transType(key), modifyTime, lastNMinute * 60 * 3);
        if (log.isDebugEnabled()) {
            log.debug("[bigkey] setModifyTime:" + key + "," + ExceptionUtils.getExceptionStackTraceMessage(new Exception()));
        }

    }

    public void setModifyTime(String type, String[] keys) {
        // Counts use the full type name, taken before it is shortened.
        inc(type, keys.length);

        type = transType(type);

        String modifyTime = String.valueOf(SequenceIdUtils.gen());

        Map<String, String> m = new HashMap<>(keys.length);
        for(String key : keys) {
            // Each field is type_@_key, and all keys of one call share one stamp.
            m.put(type + TYPEANDKEYSPLIT + key, modifyTime);
        }
        cache.put(LASTMODIFY_KEYS + getMinutePeriodStr(), m, lastNMinute * 60 * 3);
    }

    private String getMinutePeriodStr() {
        return getMinutePeriodStrSubOfDay(lastNMinute);
    }

    public Map<String, String> getLastModifyType(int n) {
        return getLastModifyTypeOrKey(n, LASTMODIFY_TYPES);
    }

    public Map<String, String> getLastModifyKey(int n) {
        return getLastModifyTypeOrKey(n, LASTMODIFY_KEYS);
    }

    private Map<String, String> getLastModifyTypeOrKey(int n, String lastModifyPrefix) {
        // At most five periods are merged.
        if (n > 5) {
            n = 5;
        }
        Map<String, String> r = new HashMap<>();
        // Starts from the current period's bucket.
        Map<String, String> m = cache.getAll(lastModifyPrefix + getMinutePeriodStrSubOfDay(lastNMinute));

        if (n > 1) {
            // Example with the default 3 minutes at 10:07 UTC: the current period is 607/3 = 202,
            // and n = 3 adds periods 201 and 200.
            for (int i = 2; i <= n; i++) {
                // A newer period's mark for the same field stays.
                cache.getAll(lastModifyPrefix + getPreNPeriodStrOfDay(i, lastNMinute)).forEach(m::putIfAbsent);
            }
        }

        // type+key | type
        if (LASTMODIFY_KEYS.equals(lastModifyPrefix)) {
            // Splits each field back into short type and key, then writes one entry for each real
            // type recorded for that short type.
            m.forEach((k, v) -> {
                String[] pair = k.split(TYPEANDKEYSPLIT);
                if (pair != null && pair.length == 2) {
                    String type = pair[0];
                    String key = pair[1];
                    String[] realTypes = getTypeFromShortType(type);
                    for (String realType : realTypes) {
                        r.put(realType + TYPEANDKEYSPLIT + key, v);
                    }
                }
            });
        } else if (LASTMODIFY_TYPES.equals(lastModifyPrefix)) {
            // only type
            m.forEach((k, v) -> {
                String[] realTypes = getTypeFromShortType(k);
                for (String realType : realTypes) {
                    r.put(realType, v);
                }
            });
        }

        return r;
    }

    private String getMinutePeriodStrSubOfDay(int minutes) {
        int period = getPeriodSubOfDayByMinute(minutes);
        // Pads to at least two digits, so 5 becomes 05.
        return period <= 9 ? "0"+period : ""+period;
    }

    private String getPreNPeriodStrOfDay(int n, int minutes) {
        int period = getPeriodSubOfDayByMinute(minutes);
        period -= (n - 1);
        // Wraps into the previous day's last periods. With 3 minutes there are 480 periods, so
        // period 0 with n = 3 gives -2 + 480 = 478. When 1440 is not a multiple of minutes, the
        // last partial period is counted too.
        if (period < 0) {
            // minutes per day
            int total = 1440;
            if (total % minutes == 0) {
                period += total / minutes;
            } else {
                period = period + total / minutes + 1;
            }
        }
        return period <= 9 ? "0"+period : ""+period;
    }

    private int getPeriodSubOfDayByMinute(int minutes) {
        // low 60
        minutes %= 60;
        long curTime = System.currentTimeMillis();
        // Time of day in UTC, taken from epoch milliseconds.
        long timeOfDay = curTime % 86400000;
        // The cast applies to timeOfDay, which fits in an int because it is below 86,400,000.
        return (int) timeOfDay / (60000 * minutes);
    }

    public long getModifyTime(String key) {
        Long l = keyCache.getIfPresent(key);
        if (l != null) {
            return l;
        }
        // On a local miss, reads the stored stamp from the distributed cache and keeps a local
        // copy.
        String s = cache.get(KEYPREFIX + key);
        if (s != null) {
            try {
                l = Long.parseLong(s);
                keyCache.put(key, l);
                return l;
            } catch (Exception e) {
                SafeLogUtils.error(getClass(), key + " getModifyTime is not long", e);
                // An unparsable stamp returns -1 and is not cached, so the next call reads it
                // again.
                return -1;
            }
        } else {
            // A missing stamp is cached as -2, so repeated lookups skip the distributed cache
            // until the local entry expires.
            keyCache.put(key, -2L);
            return -2L;
        }
    }

    public boolean isOverLoad(String type, int size) {
        try {
            // Uses the same per-period counter as inc; a new type prefix and period start with an
            // empty counter.
            KeySubChangeSize keySubChangeSize = keySubSizeCache.get(getSubSizeKey(type), () -> new KeySubChangeSize());
            return keySubChangeSize.isOverLoad(type, size);
        } catch (ExecutionException e) {
            SafeLogUtils.info(StateManage.class, "isOverLoad ExecutionException", e);
            // If the counter cannot be loaded, the type is reported as overloaded.
            return true;
        }
    }

    private String getSubSizeKey(String type) {
        // 按最大子实体数，大key场景
        int index = type.indexOf("[");
        String typeKey = type;
        // Strips a bracketed suffix so that sub-entities share one total: bd_x[entry] in period 05
        // gives bd_x05. A bracket at index 0 is left in place.
        if (index > 0) {
            typeKey = type.substring(0, index);
        }
        return typeKey + getMinutePeriodStr();
    }

    private String transType(String type) {
        if (type.length() > 50) {
            // use fnv1a64Hash reduce length to less then 50 chars
            String shortType = String.valueOf(HashUtils.fnv1a64Hash(type));
            recordShortType(type, shortType);
            type  = shortType;
        }
        return type;
    }

    private void recordShortType(String type, String shortType) {
        String recordedShortType = shortTypeRecordMaps.getIfPresent(type);
        // Adds the type to the distributed set at most once a minute per node. A set keeps every
        // real type when two types hash alike.
        if (recordedShortType == null) {
            cache.addToSet(SHORTTYPEKEYPREFIX + shortType, new String[]{type}, Configs.getStateModifyTimeExpire());
            shortTypeRecordMaps.put(type, shortType);
        }
    }

    /**
     *
     * @param shortType type is xxx, shortType is {hashcode you get} or xxx
     * @return the types recorded for the short type, or the short type itself if none are recorded
     */
    private String[] getTypeFromShortType(String shortType) {
        try {
            // Loads and caches the recorded real types; an empty set means the name was never
            // shortened.
            Set<String> s = shortTypeMaps.get(shortType, () -> {
                Set<String> r = new HashSet<>();
                String[] values = cache.getSetValues(SHORTTYPEKEYPREFIX + shortType);
                if (values != null) {
                    for (String val : values) {
                        r.add(val);
                    }
                }
                return r;
            });
            return s.isEmpty() ? new String[]{shortType} : s.toArray(new String[0]);
        } catch (ExecutionException e) {
            SafeLogUtils.info(StateManage.class, "getTypeFromShortType ExecutionException", e);
            return new String[]{shortType};
        }
    }

    private void inc(String type, int size) {
        try {
            // A failure here is only logged, and the change goes uncounted.
            KeySubChangeSize keySubChangeSize = keySubSizeCache.get(getSubSizeKey(type), () -> new KeySubChangeSize());
            keySubChangeSize.inc(type, size);
        } catch (ExecutionException e) {
            SafeLogUtils.info(StateManage.class, "isOverLoad ExecutionException", e);
        }
    }

    /**
     * Change counts for one type prefix in one period: a total across its sub-types plus one count
     * per full type.
     */
    private static class KeySubChangeSize {
        private final AtomicInteger totalSize = new AtomicInteger();
        private final Map<String, AtomicInteger> subSizeMap = new ConcurrentHashMap<>(2);

        public boolean isOverLoad(String type, int size) {
            // 总数限制
            if (totalSize.get() + size > Configs.getMaxChangeItemsForConvertWhole()) {
                return true;
            }
            // single entity max
            AtomicInteger typeSize = subSizeMap.get(type);
            int typeSizeI = typeSize == null ? 0 : typeSize.get();
            int maxChangeItemsForEntity = Configs.getMaxChangeItemsForEntity();
            // Example: with 900 already counted for a type and a limit of 1000, a further 150 is
            // over the limit.
            return typeSizeI + size > maxChangeItemsForEntity;
        }

        public void inc(String type, int size) {
            // Adds the size to both the per-type count and the total.
            subSizeMap.computeIfAbsent(type, k -> new AtomicInteger()).addAndGet(size);
            totalSize.addAndGet(size);
        }
    }

}
