/*
 * Lifetime counters for one type: inherited hits and misses, plus removal and reduction counts and
 * the rows and characters reductions took. Nothing here resets them.
 */
package kd.bos.cache.bd.impl.statistics;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.util.Pair;

public class TypeStatisticsInfo extends StatisticsInfo {

    /**
     * 被移除类型次数
     */
    private final AtomicLong typeRemoveCount = new AtomicLong(0);
    /**
     * 被缩减类型次数
     */
    private final AtomicLong typeReduceCount = new AtomicLong(0);
    /**
     * 被缩减记录行
     */
    private final AtomicInteger typeReduceRowsCount = new AtomicInteger(0);
    /**
     * 被缩减总字符长度
     */
    private final AtomicLong typeReduceStrLength = new AtomicLong(0);

    public void incrementTypeRemovedCount() {
        typeRemoveCount.incrementAndGet();
    }

    /**
     * Each call counts one reduction and adds the pair's key to rows and its value to string
     * length. A pair of (5, 200) raises the three counters by 1, 5 and 200.
     */
    public void incrementTypeReduce(Pair<Integer, Long> pair) {
        typeReduceCount.incrementAndGet();
        typeReduceRowsCount.addAndGet(pair.getKey());
        typeReduceStrLength.addAndGet(pair.getValue());
    }


    public long getTypeRemoveCount() {
        return typeRemoveCount.get();
    }


    public long getTypeReduceCount() {
        return typeReduceCount.get();
    }

    public int getTypeReduceRowsCount() {
        return typeReduceRowsCount.get();
    }

    public long getTypeReduceStrLength() {
        return typeReduceStrLength.get();
    }
}
