/*
 * Keeps one type's string values in a concurrent map of holders that record creation time and read
 * count, and keeps a running total of their string lengths in an atomic counter. After each change
 * it pushes that total and the entry count to the shared Statistics. The constructor and putAll
 * fill the map, and putAll then trims it when the row count passes the type's row limit or the
 * length passes two thirds of the configured local total. Trimming first drops entries older than
 * two minutes that were never read, then evicts the lowest-scored entries if still over. get and
 * containsKeyPreGet feed hit and miss counters, while reduceHalfLength and reduceNotUsed let
 * callers run the same evictions from outside.
 */
package kd.bos.cache.bd.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.cache.bd.Configs;
import kd.bos.cache.bd.impl.statistics.Statistics;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.Pair;

public class MapLocalMemoryCache implements MapHolder {

    /**
     * Maps each key to a holder that carries the value, its creation time and its read count.
     */
    private final ConcurrentHashMap<String, ItemHolder> storeMap = new ConcurrentHashMap<>(2);
    /**
     * Sum of the lengths of all held strings; every put, remove and eviction adjusts it, so
     * totalLength() and the limit checks never have to scan the map.
     */
    private final AtomicLong totalLength = new AtomicLong(0);

    private final Statistics statistics;
    private static final Log log = LogFactory.getLog(MapLocalMemoryCache.class);

    public MapLocalMemoryCache(Map<String, String> source, Statistics statistics) {
        this.statistics = statistics;
        // The field is assigned before the check, but a null Statistics still aborts construction,
        // because every mutation reports to it.
        if (statistics == null) {
            throw new RuntimeException("");
        }
        // Per-type length budget is two thirds of the configured total, e.g. 900000 gives 600000.
        int maxPerEntityStrLength = Configs.getLocalCacheMaxStringTotalLength().intValue() * 2 / 3;
        AtomicInteger notPut = new AtomicInteger(0);
        source.forEach((k, v) -> {
            // The check runs per entry, so an oversized value is skipped while later, smaller ones
            // may still fit; with a budget of 100 and values of 60, 50 and 30, the 60 is stored,
            // the 50 skipped (110 > 100) and the 30 stored (90).
            if (totalLength.get() + v.length() > maxPerEntityStrLength) {
                notPut.incrementAndGet();
                return;
            }
            storeMap.put(k, new ItemHolder(v));
            totalLength.getAndAdd(v.length());
        });
        if (notPut.get() > 0) {
            log.warn(Configs.LOG_KEY_WORDS + "init put over maxLength,reduce rows ", notPut);
        }
        statistics.setTotalLength(totalLength.get(), storeMap.size());
    }

    @Override
    public void putAll(final String type, final Map<String, String> keyValues) {
        keyValues.forEach((k, v) -> {
            // A replaced key only changes the total by the length difference, e.g. old 10 and new
            // 4 gives -6; the new holder also restarts the timestamp and read count.
            ItemHolder oldItemHolder = storeMap.put(k, new ItemHolder(v));
            if (oldItemHolder != null) {
                totalLength.getAndAdd(v.length() - oldItemHolder.str.length());
            } else {
                totalLength.getAndAdd(v.length());
            }
        });

        // Statistics are updated before trimming, and each reduce method updates them again after
        // it removes entries.
        statistics.setTotalLength(totalLength.get(), storeMap.size());

        // setting maxRecord or over Max Length, reduce
        int maxRows = Configs.getEntityMaxCacheRows(type);
        int maxPerEntityStrLength = Configs.getLocalCacheMaxStringTotalLength().intValue() * 2 / 3;
        if (storeMap.size() > maxRows) {
            LocalMaxLimit.limitRowsLengthLogEvent(storeMap.size(), maxRows);
            // reduce not used first
            Pair<Integer, Long> reduceCount = reduceMapNotUsed();
            if (storeMap.size() > maxRows) {
                // Removes the excess plus a margin of max(maxRows / 3, 10), so the map does not
                // sit right at the limit; with 130 rows and a limit of 100 this is 30 + 33 = 63.
                int targetRemoveCount = storeMap.size() - maxRows + Math.max(maxRows / 3, 10);
                Pair<Integer, Long> reduceCount1 = reduceMap(targetRemoveCount);

                // Adds the counts and lengths of both passes so a single event records the whole
                // trim.
                reduceCount = new Pair<>(reduceCount.getKey() + reduceCount1.getKey(), reduceCount.getValue() + reduceCount1.getValue());
            }
            statistics.reduceMapRecord(reduceCount, Statistics.EventType.ReduceOverMaxRow);
            log.info(Configs.LOG_KEY_WORDS + "put over maxRows, reduce", reduceCount);
        }
        // Runs after any row trimming, so it sees the already reduced total and may trim a second
        // time in the same call.
        if (totalLength.get() > maxPerEntityStrLength) {
            LocalMaxLimit.limitStringLengthLogEvent(totalLength.get());
            // reduce not used first
            Pair<Integer, Long> reduceCount = reduceMapNotUsed();
            if (totalLength.get() > maxPerEntityStrLength) {
                // 目前设置的是 1/2
                Pair<Integer, Long> reduceCount1 = reduceMap(storeMap.size() / 2);
                // The not-used pass and the score pass are combined into one count and length
                // pair, as in the row branch.
                reduceCount = new Pair<>(reduceCount.getKey() + reduceCount1.getKey(), reduceCount.getValue() + reduceCount1.getValue());
            }

            statistics.reduceMapRecord(reduceCount, Statistics.EventType.ReduceOverMaxRow);
            log.info(Configs.LOG_KEY_WORDS + "put over maxLength,reduce " + reduceCount);
        }
    }

    @Override
    public List<String> getKeys() {
        // Returns a snapshot list; keys added or removed during the iteration may or may not
        // appear, since ConcurrentHashMap iteration is weakly consistent.
        List<String> ls = new ArrayList<>(1);
        storeMap.forEach((k, v) -> ls.add(k));
        return ls;
    }

    @Override
    public void remove(String key) {
        // An absent key changes neither the total nor the statistics.
        ItemHolder oldItemHolder = storeMap.remove(key);
        if (oldItemHolder != null) {
            totalLength.getAndAdd(-1 * oldItemHolder.str.length());
            statistics.setTotalLength(totalLength.get(), storeMap.size());
        }
    }

    @Override
    public String get(String key) {
        // A null key returns early without counting a miss, since ConcurrentHashMap rejects null
        // keys.
        if (key == null) {
            return null;
        }
        ItemHolder itemHolder = storeMap.get(key);
        if (itemHolder == null) {
            statistics.incrementMiss();
            return null;
        }
        // The hit is read through value(), which raises the read count; this keeps the entry out
        // of the not-used pass and raises its eviction score.
        statistics.incrementHit();
        return itemHolder.value();
    }

    // 回收存在时间超过2分钟以及没有使用的
    private synchronized Pair<Integer, Long> reduceMapNotUsed() {
        try {

            long currentTime = System.currentTimeMillis();

            // 步骤1：从两个维度选择待删除数据
            List<String> sortedKeys = storeMap.entrySet().stream()
                    .filter(entry -> {
                        ItemHolder itemHolder = entry.getValue();
                        long age = currentTime - itemHolder.createTimeStamp();
                        return age > 120000 && itemHolder.getAccesses() == 0;
                    })
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());

            // 步骤2：执行批量删除并更新存储大小
            int removedCount = 0;
            long removedSize = 0L;
            Iterator<String> iterator = sortedKeys.iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();
                ItemHolder oldItemHolder = storeMap.remove(key);
                // The removed holder is checked again because a concurrent remove or put may have
                // changed the entry after it was selected.
                if (oldItemHolder != null) {
                    removedSize += oldItemHolder.value().length();
                    removedCount++;
                }
            }
            // The length is subtracted once after the loop, not once per entry.
            totalLength.getAndAdd(-1 * removedSize);
            statistics.setTotalLength(totalLength.get(), storeMap.size());
            return new Pair<>(removedCount, removedSize);
        } catch (Exception e) {
            log.error(Configs.LOG_KEY_WORDS + "reduce map error", e);
            return new Pair<>(0, 0L);
        }
    }


    /**
     * Removes up to targetRemoveCount entries in ascending score order, where score = 0.7·(1 −
     * e^(−0.1·reads)) + 0.3·(1 − e^(−0.001·ageMs)). An unread entry 1000 ms old scores 0.3·0.632 ≈
     * 0.19, and one read 10 times scores at least 0.7·0.632 ≈ 0.44. The age term levels off within
     * seconds, so reads mostly decide the order.
     */
    private synchronized Pair<Integer, Long> reduceMap(int targetRemoveCount) {
        try {

            long currentTime = System.currentTimeMillis();

            // 统一参数
            double alpha = 0.1;      // 访问衰减因子
            double beta = 0.001;     // 时间衰减因子
            double accessWeight = 0.7;
            double timeWeight = 0.3;

            // 最小存活时间
            long minSurvivalTime = 0L;

            // 步骤1：计算综合得分并排序
            List<String> sortedKeys = storeMap.entrySet().stream()
                    .filter(entry -> {
                        long age = currentTime - entry.getValue().createTimeStamp();
                        // With a minimum of 0, only entries created in the current millisecond are
                        // spared.
                        return age > minSurvivalTime;
                    })
                    .map(entry -> {
                        ItemHolder v = entry.getValue();
                        double score = accessWeight * (1 - Math.exp(-alpha * v.getAccesses()))
                                + timeWeight * (1 - Math.exp(-beta * (currentTime - v.createTimeStamp())));
                        return new ScoredKey(entry.getKey(), score);
                    })
                    .sorted(Comparator.comparingDouble(ScoredKey::getScore))
                    .map(ScoredKey::getKey)
                    .collect(Collectors.toList());

            // 步骤2：执行批量删除并更新存储大小
            int removedCount = 0;
            long removedSize = 0L;
            Iterator<String> iterator = sortedKeys.iterator();

            // Stops at the target or when the candidates run out, so a target at or above the map
            // size removes every candidate.
            while (iterator.hasNext() && removedCount < targetRemoveCount) {
                String key = iterator.next();
                ItemHolder oldItemHolder = storeMap.remove(key);
                if (oldItemHolder != null) {
                    removedSize += oldItemHolder.value().length();
                    removedCount++;
                }
            }
            totalLength.getAndAdd(-1 * removedSize);
            statistics.setTotalLength(totalLength.get(), storeMap.size());
            return new Pair<>(removedCount, removedSize);
        } catch (Exception e) {
            log.error(Configs.LOG_KEY_WORDS + "reduce map error", e);
            return new Pair<>(0, 0L);
        }
    }

    /**
     * Pairs a key with its score so the stream can sort by score and then keep only the keys.
     */
    private static class ScoredKey {
        private final String key;
        private final double score;

        ScoredKey(String key, double score) {
            this.key = key;
            this.score = score;
        }

        String getKey() {
            return key;
        }

        double getScore() {
            return score;
        }
    }

    /**
     * Holds one cached string with its creation time and read count, which are the inputs to both
     * eviction passes.
     */
    private static class ItemHolder implements Serializable {
        String str;
        long createTimeStamp;

        AtomicLong accesses = new AtomicLong(0);

        ItemHolder(String str) {
            this.str = str;
            this.createTimeStamp = System.currentTimeMillis();
        }

        /**
         * This is the only place the read count rises, so any caller that reads a value through it
         * counts as an access.
         */
        public String value() {
            accesses.incrementAndGet();
            return str;
        }

        public long createTimeStamp() {
            return this.createTimeStamp;
        }

        public long getAccesses() {
            return this.accesses.get();
        }
    }

    @Override
    public long totalLength() {
        return totalLength.get();
    }

    /**
     * Evicts half the entries by count (9 entries gives 4), not half the length, and returns the
     * number of characters removed.
     */
    @Override
    public long reduceHalfLength() {
        Pair<Integer, Long> removed = reduceMap(storeMap.size() / 2);
        statistics.reduceMapRecord(removed, Statistics.EventType.ReduceOverloadTotalSizeLimit);

        return removed.getValue();
    }

    @Override
    public long reduceNotUsed() {
        // Uses the same two-minute, never-read rule as putAll, but records the result under the
        // total-size-limit event.
        Pair<Integer, Long> removed = reduceMapNotUsed();
        statistics.reduceMapRecord(removed, Statistics.EventType.ReduceOverloadTotalSizeLimit);

        return removed.getValue();
    }

    /**
     * Counts a hit when the key is present but no miss when absent, and does not raise the entry's
     * read count.
     */
    @Override
    public boolean containsKeyPreGet(String key) {
        if (key == null) {
            return false;
        }
        boolean containsKey = storeMap.containsKey(key);
        if (containsKey) {
            statistics.incrementHit();
        }
        return containsKey;
    }
}
