/*
 * Tests how the local cache trims itself when a type passes its row limit, or when the total
 * string length passes bos.dataentity.cache.maxStringTotalLength, set per test as a system
 * property. Each value is 10 characters long, so lengths count in tens. Trimming is started by a
 * put over a limit, or by CacheSizeCheckTask run by hand, and the log is captured to find the
 * overload message.
 */
package kd.bos.cache.bd.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.bd.BaseDataCacheFactory;
import kd.bos.cache.bd.LogCapture;
import kd.bos.cache.bd.impl.statistics.Statistics;
import kd.bos.cache.bd.m.CacheBackendTimer;

class SizeLimitTest {

    private static final String MAX_LENGTH = "bos.dataentity.cache.maxStringTotalLength";
    private static LocalDataEntityCache cache;
    private static CacheSizeCheckTask sizeCheckTask;

    @BeforeAll
    static void start() {
        System.setProperty("bos.dataentity.cache.type", "local");
        cache = (LocalDataEntityCache) BaseDataCacheFactory.getCache();
        // The size task is registered under its class name; calling it directly avoids waiting for
        // the timer.
        sizeCheckTask = (CacheSizeCheckTask) CacheBackendTimer.getTask(CacheSizeCheckTask.class.getName());
    }

    @AfterEach
    void clear() {
        System.clearProperty(MAX_LENGTH);
        // Clears the length setting and every type used here, from this node only, so that no row
        // count or length carries into the next test.
        cache.removeLocal(new String[]{"bd_rows", "bd_length", "bd_w1", "bd_w2", "bd_w3", "bd_h1", "bd_h2", "bd_h3"});
    }

    /** count rows, each value 10 characters long */
    private static void put(String type, String keyPrefix, int count) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < count; i++) {
            // %10d pads the number to 10 characters, so every row adds exactly 10 to the length.
            m.put(keyPrefix + i, String.format("%10d", i));
        }
        cache.put(type, m, 600);
    }

    private static int rows(String type) {
        return cache.getKeys(type).size();
    }

    @Test
    void aTypeOverItsRowLimitIsTrimmedKeepingReadEntries() throws InterruptedException {
        System.setProperty("orm.dataentity.localcache.maxkeysize.bd_rows", "100");
        put("bd_rows", "r", 100);
        for (int i = 0; i < 10; i++) {
            // These first 10 rows are read, and they are the ones that must survive the trim.
            cache.get("bd_rows", "r" + i);
        }
        Thread.sleep(5);
        String log = LogCapture.capture(() -> put("bd_rows", "s", 30));

        assertTrue(log.contains("basedatacacherowsoverload"), log);
        // 130 rows over 100: 30 and a third of 100 go
        assertEquals(67, rows("bd_rows"));
        for (int i = 0; i < 10; i++) {
            assertNotNull(cache.get("bd_rows", "r" + i));
        }
        assertTrue(Statistics.getStatisticsInfo().getReduceTypeRowsStatistics().getTopNTypes().contains("bd_rows"));
    }

    @Test
    void aTypeOverTwoThirdsOfTheLengthLimitLosesHalfItsRows() throws InterruptedException {
        System.setProperty(MAX_LENGTH, "300");
        put("bd_length", "a", 15);
        Thread.sleep(5);
        String log = LogCapture.capture(() -> put("bd_length", "b", 10));

        assertTrue(log.contains("basedatacachelengthoverload"), log);
        // 15 rows make 150 characters, and the batch of 10 makes 250, over two thirds of 300
        // (200). Half of the 25 rows go: 12 removed, 13 kept.
        assertEquals(13, rows("bd_length"));
    }

    @Test
    void theWholeCacheOverItsLimitHalvesTheLargestTypesFirst() throws InterruptedException {
        System.setProperty(MAX_LENGTH, "300");
        put("bd_w1", "k", 19);
        put("bd_w2", "k", 7);
        put("bd_w3", "k", 5);
        Thread.sleep(5);
        // 310 characters: halving bd_w1 and bd_w2 brings it under two thirds of 300
        sizeCheckTask.call(1);
        // bd_w1 goes from 19 to 10 rows, leaving 220 characters, still over 200. bd_w2 then goes
        // from 7 to 4, leaving 180, so bd_w3 is left alone.
        assertEquals(10, rows("bd_w1"));
        assertEquals(4, rows("bd_w2"));
        assertEquals(5, rows("bd_w3"));
    }

    @Test
    void reduceHalfSizeStopsUnderTwoThirdsOfTheSizeItFound() throws InterruptedException {
        put("bd_h1", "k", 10);
        put("bd_h2", "k", 2);
        put("bd_h3", "k", 1);
        Thread.sleep(5);
        // No limit is set here. The 13 rows make 130 characters, and two thirds of that is about
        // 86. Halving bd_h1 from 10 to 5 leaves 80, so the smaller types stay.
        sizeCheckTask.reduceHalfSize();
        assertEquals(5, rows("bd_h1"));
        assertEquals(2, rows("bd_h2"));
        assertEquals(1, rows("bd_h3"));
    }
}
