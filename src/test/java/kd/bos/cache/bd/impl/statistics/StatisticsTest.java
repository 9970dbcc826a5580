/*
 * Checks the counters that Statistics keeps for the local cache, and the top-N lists built by
 * TopNStatistics. Statistics is shared by the whole JVM, and reset at the end brings its totals
 * back to zero.
 */
package kd.bos.cache.bd.impl.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.bd.BaseDataCacheFactory;
import kd.bos.cache.bd.IDataEntityCache;
import kd.bos.cache.bd.LogCapture;
import kd.bos.cache.bd.impl.CacheSizeCheckTask;
import kd.bos.cache.bd.m.CacheBackendTimer;

class StatisticsTest {

    @Test
    void reportsRequestsRowsLengthAndRemovalsByType() {
        System.setProperty("bos.dataentity.cache.type", "local");
        IDataEntityCache cache = BaseDataCacheFactory.getCache();
        cache.put("bd_stat_a", Map.of("1", "abc", "2", "de", "3", "f"), 600);
        cache.put("bd_stat_b", Map.of("1", "xyz"), 600);
        // Three keys asked and two cached give 3 requests and 2 hits; with the next line, 4 and 3.
        cache.get("bd_stat_a", new String[]{"1", "2", "9"});
        cache.get("bd_stat_b", "1");
        cache.remove("bd_stat_b");

        // After the removal only bd_stat_a's rows count: 3 rows of lengths 3, 2 and 1, total 6,
        // though the type count stays 2.
        StatisticsResult result = Statistics.getStatisticsInfo();
        assertEquals(4, result.getTotalRequest());
        assertEquals(3, result.getTotalHitCount());
        assertEquals(2, result.getTypeCount());
        assertEquals(3, result.getCurTotalRowCount());
        assertEquals(6, result.getCurTotalStrLength());
        assertEquals(Collections.singletonList("bd_stat_a"), result.gettRequestTopNStatistics().getTopNTypes());
        assertEquals(Collections.singletonList("bd_stat_b"), result.getRemovedTypeCountStatistics().getTopNTypes());

        String log = LogCapture.capture(() -> CacheBackendTimer.getTask(CacheSizeCheckTask.class.getName()).call(50));
        // 75% is 3 hits in 4 requests; the size check task writes this line.
        assertTrue(log.contains("total request:4 hitCount:3,hitRate:75%"), log);

        Statistics.reset();
        assertEquals(0, Statistics.getStatisticsInfo().getTotalRequest());
        assertEquals(0, Statistics.getStatisticsInfo().getTypeCount());
    }

    @Test
    void topNKeepsTheLargestPositiveValuesInOrder() {
        TopNStatistics top = new TopNStatistics();
        top.process("a", 5);
        top.process("zero", 0);
        top.process("negative", -1);
        top.process("d", 9);
        top.process("e", 7);
        top.process("f", 6);
        // Of the positive values 5, 9, 7 and 6, the list keeps the three largest, largest first;
        // the zero and the negative value do not appear.
        assertEquals(Arrays.asList("d", "e", "f"), top.getTopNTypes());
        assertEquals("[d=9, e=7, f=6]", top.toString());
    }
}
