/*
 * Keeps per-type cache counters in a static map keyed by type name and rolls them up into a
 * StatisticsResult. Callers get a per-type instance through create, then report hits, misses,
 * reductions, type removals and sizes on it. Each hit or miss is counted three times: in that
 * type's current info, in its lifetime type info, and in one shared total. getStatisticsInfo walks
 * every registered type to fill totals and top-N rankings, and the static reset discards the
 * shared total and all per-type instances.
 */
package kd.bos.cache.bd.impl.statistics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.util.Pair;

public class Statistics {

    public enum EventType {
        ReduceOverMaxRow,
        ReduceOverloadTotalSizeLimit,
        RemoveTypeByInvoked,
        RemoveTypeByBroadcast
    }


    /**
     * Shared by all threads, so a concurrent map is used; computeIfAbsent yields one instance per
     * type name until the map is cleared.
     */
    private static final Map<String, Statistics> instancesMap = new ConcurrentHashMap<>(2);

    /**
     * Creation time passed on the previous create call for this type; zero until the first call.
     */
    private final AtomicLong lastCreateAt = new AtomicLong(0);

    private final CurStatisticsInfo curStatisticsInfo = new CurStatisticsInfo();

    private final TypeStatisticsInfo typeStatisticsInfo = new TypeStatisticsInfo();

    /**
     * Not final because the static reset replaces it with a fresh object.
     */
    private static TotalStatisticsInfo totalStatisticsInfo = new TotalStatisticsInfo();


    private Statistics() {
    }

    public static Statistics create(String type, Long createAt) {
        // Bounds memory: past 100000 types, every instance and its counters is dropped and types
        // are recreated on demand.
        if (instancesMap.size() > 100000) {
            instancesMap.clear();
        }
        // A repeated create for a known type returns the existing instance, but createAt then
        // clears its current counters.
        Statistics statistics = instancesMap.computeIfAbsent(type, k -> new Statistics());
        statistics.createAt(createAt);
        return statistics;
    }


    public static StatisticsResult getStatisticsInfo() {
        StatisticsResult sr = new StatisticsResult();
        // Lifetime request total across all types; it is the denominator that decides which types
        // qualify for the rate rankings.
        int totalRequest = totalStatisticsInfo.getHitCount() + totalStatisticsInfo.getMissCount();
        AtomicInteger curTotalCount = new AtomicInteger(0);
        AtomicInteger curTotalRequest = new AtomicInteger(0);
        AtomicInteger curTotalHit = new AtomicInteger(0);
        AtomicLong curTotalStrLength = new AtomicLong(0);
        TopNStatistics rCountTopStatistics = sr.getrCountTopNStatistics();
        TopNStatistics tRequestTopStatistics = sr.gettRequestTopNStatistics();
        TopNStatistics hitRateTopStatistics = sr.getHitRateTopNStatistics();
        TopNStatistics hitTopStatistics = sr.getHitTopNStatistics();
        TopNStatistics missRateTopStatistics = sr.getMissRateTopNStatistics();
        TopNStatistics sLengthTopStatistics = sr.getsLengthTopNStatistics();
        TopNStatistics sSizeKBTopStatistics = sr.getsSizeKBTopNStatistics();

        TopNStatistics removedTypeCountStatistics = sr.getRemovedTypeCountStatistics();
        TopNStatistics reduceTypeCountStatistics = sr.getReduceTypeCountStatistics();
        TopNStatistics reduceTypeRowsStatistics = sr.getReduceTypeRowsStatistics();
        TopNStatistics reduceTypeStrLengthStatistics = sr.getReduceTypeStrLengthStatistics();
        instancesMap.forEach((type, statistics) -> {
            int rCount = statistics.curStatisticsInfo.getRowCount();
            curTotalCount.addAndGet(rCount);
            rCountTopStatistics.process(type, rCount);

            int tRequest = statistics.curStatisticsInfo.getHitCount() + statistics.curStatisticsInfo.getMissCount();
            curTotalRequest.addAndGet(tRequest);
            tRequestTopStatistics.process(type, tRequest);

            int hitCount = statistics.curStatisticsInfo.getHitCount();
            curTotalHit.addAndGet(hitCount);
            // Only types whose current requests exceed 2% of all lifetime requests are ranked by
            // rate. For example, with 1000 total requests, 29 gives 2900/1000 = 2 and is skipped,
            // while 30 gives 3 and is ranked.
            if (totalRequest > 0 && ((tRequest * 100L / totalRequest) > 2)) {
                // Rates are whole percentages; the zero check guards the division, and a rate of 0
                // is then dropped by TopNStatistics.process.
                hitRateTopStatistics.process(type, tRequest == 0 ? 0 : 100L * hitCount / tRequest);
                missRateTopStatistics.process(type, tRequest == 0 ? 0 : 100L * (tRequest - hitCount) / tRequest);
            }
            hitTopStatistics.process(type, hitCount);

            long sLength = statistics.curStatisticsInfo.getStrLength();
            curTotalStrLength.addAndGet(sLength);
            sLengthTopStatistics.process(type, sLength);
            // Converts characters to KB at 2 bytes per char, so 4096 chars give 8 KB; lengths
            // under 512 give 0 and are not ranked.
            sSizeKBTopStatistics.process(type, sLength * 2 / 1024);

            removedTypeCountStatistics.process(type, statistics.typeStatisticsInfo.getTypeRemoveCount());
            reduceTypeCountStatistics.process(type, statistics.typeStatisticsInfo.getTypeReduceCount());
            reduceTypeRowsStatistics.process(type, statistics.typeStatisticsInfo.getTypeReduceRowsCount());
            // The same 2-bytes-per-char KB conversion is applied to the lifetime reduced length.
            reduceTypeStrLengthStatistics.process(type, statistics.typeStatisticsInfo.getTypeReduceStrLength() * 2 / 1024);
        });
        sr.setTotalRequest(totalRequest);
        sr.setTotalHitCount(totalStatisticsInfo.getHitCount());
        sr.setTypeCount(instancesMap.size());
        sr.setCurTotalRequest(curTotalRequest.get());
        sr.setCurTotalHitCount(curTotalHit.get());
        sr.setCurTotalRowCount(curTotalCount.get());
        sr.setCurTotalStrLength(curTotalStrLength.get());
        return sr;
    }

    /**
     * Stores the new time and resets the current counters only when the previous stored time is
     * above 1. A first create therefore keeps its zeroed counters, and every later one starts the
     * current figures over. A null createAt throws when it is unboxed.
     */
    private void createAt(Long createAt) {
        long l = lastCreateAt.getAndSet(createAt);
        if (l > 1L) {
            resetTypeStatistics();
        }
    }

    /**
     * Clears only the current figures; the lifetime type counters and the global total keep
     * accumulating.
     */
    private void resetTypeStatistics() {
        curStatisticsInfo.reset();
    }


    public void incrementMiss() {
        curStatisticsInfo.incrementMiss();
        typeStatisticsInfo.incrementMiss();
        totalStatisticsInfo.incrementMiss();
    }

    public void incrementHit() {
        curStatisticsInfo.incrementHit();
        typeStatisticsInfo.incrementHit();
        totalStatisticsInfo.incrementHit();
    }


    /**
     * Only the lifetime reduce counters change here; the current rows and length are set
     * separately through setTotalLength.
     */
    public void reduceMapRecord(Pair<Integer, Long> removed, EventType reason) {
        typeStatisticsInfo.incrementTypeReduce(removed);
    }

    /**
     * Zeroes the current counters, hits and misses included, while the instance stays in the map
     * and its removal count grows.
     */
    public void removeType(EventType reason) {
        curStatisticsInfo.reset();
        typeStatisticsInfo.incrementTypeRemovedCount();
    }


    /**
     * Overwrites rather than adds: the caller supplies the type's whole current string length and
     * row count.
     */
    public void setTotalLength(long totalLength, int rowCount) {
        curStatisticsInfo.setTotalLength(totalLength);
        curStatisticsInfo.setRowCount(rowCount);
    }


    /**
     * Instances still held by callers keep feeding hits and misses into the new total. Their
     * per-type figures no longer appear in results because they are gone from the map.
     */
    public static void reset() {
        totalStatisticsInfo = new TotalStatisticsInfo();
        instancesMap.clear();
    }

}
