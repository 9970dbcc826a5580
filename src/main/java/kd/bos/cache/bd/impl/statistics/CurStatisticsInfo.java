/*
 * Holds one cache type's current hit and miss counts plus its row count and total string length,
 * in atomics so concurrent callers can update them.
 */
package kd.bos.cache.bd.impl.statistics;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CurStatisticsInfo extends StatisticsInfo {


    /**
     * 当前总记录数
     */
    private final AtomicInteger rowsCount = new AtomicInteger(0);
    /**
     * 当前总字符长度
     */
    private final AtomicLong strLength = new AtomicLong(0);

    public void setTotalLength(long l) {
        strLength.set(l);
    }

    public void setRowCount(int rowCount) {
        rowsCount.set(rowCount);
    }

    public int getRowCount() {
        return rowsCount.get();
    }

    public long getStrLength() {
        return strLength.get();
    }

    /**
     * Also zeroes the inherited hit and miss counters, so the current hit rate starts over
     * together with the size figures.
     */
    public void reset() {
        missCount.set(0);
        hitCount.set(0);
        rowsCount.set(0);
        strLength.set(0);
    }
}
