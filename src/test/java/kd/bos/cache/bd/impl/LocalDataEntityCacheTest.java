/*
 * Drives two LocalDataEntityCache instances in one JVM as two nodes of a cluster: each keeps its
 * own local store, and both write and read change marks in the same Redis. A removal on one node
 * drops that node's copy at once. It reaches the other node on that node's next read for whole
 * types and for oversized batches, or when DataEntityCacheValidationTask runs for single keys.
 * Tests run that task, and the expiry task, by hand through CacheBackendTimer.
 */
package kd.bos.cache.bd.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.bd.BaseDataCacheFactory;
import kd.bos.cache.bd.Configs;
import kd.bos.cache.bd.m.CacheBackendTimer;
import kd.bos.cache.bd.m.StateManage;

class LocalDataEntityCacheTest {

    /** This node, as callers get it. */
    private static LocalDataEntityCache cache;
    /** Another node of the cluster: its own local store, the same Redis. */
    private static LocalDataEntityCache otherNode;

    @BeforeAll
    static void startNodes() {
        // Must be set before getCache, which reads it on each call; the cast below depends on it.
        System.setProperty("bos.dataentity.cache.type", "local");
        // No local memory of the change marks, so that a read sees another node's mark at once.
        System.setProperty("bos.dataentity.cache.key.localValidateTimeOut.ms", "0");
        cache = (LocalDataEntityCache) BaseDataCacheFactory.getCache();
        // otherNode is built while the disk store path points to a subfolder, so its store is kept
        // apart from this node's; the path is put back afterwards for the other tests.
        String diskStore = System.getProperty("bos.dataentity.cache.diskstore.path");
        System.setProperty("bos.dataentity.cache.diskstore.path", diskStore + "/othernode");
        otherNode = new LocalDataEntityCache();
        System.setProperty("bos.dataentity.cache.diskstore.path", diskStore);
    }

    private static Map<String, String> rows(String... keys) {
        Map<String, String> m = new HashMap<>();
        for (String key : keys) {
            m.put(key, "value" + key);
        }
        return m;
    }

    /**
     * Runs a registered background task at once with the given period number, instead of waiting
     * for the timer's tick.
     */
    private static void runTask(String name, long period) {
        CacheBackendTimer.getTask(name).call(period);
    }

    @Test
    void putsAndReads() {
        cache.put("bd_material", rows("1", "2"), 600);
        cache.put("bd_material", rows("3"), 600, TimeUnit.SECONDS);

        // Keys 1 and 3 came from two separate puts; the array form gives one entry per key, in
        // order, with null for the missing 9.
        assertEquals(Arrays.asList("value1", null, "value3"), cache.get("bd_material", new String[]{"1", "9", "3"}));
        assertEquals("value2", cache.get("bd_material", "2"));
        assertNull(cache.get("bd_material", "9"));
        List<String> keys = cache.getKeys("bd_material");
        // The order getKeys gives is not relied on; the list is sorted before comparing.
        keys.sort(null);
        assertEquals(Arrays.asList("1", "2", "3"), keys);
        assertTrue(cache.existPreGet("bd_material", "1"));
        assertFalse(cache.existPreGet("bd_material", "9"));
        // A type never put gives nulls, one per key, not an empty list.
        assertEquals(Arrays.asList(null, null), cache.get("bd_absent", new String[]{"1", "2"}));
    }

    @Test
    void skipsBatchesOverTheRowLimitAndBadTypes() {
        // The row limit is read per type from a property named after it. A batch of 3 over the
        // limit of 2 is not stored at all, while a batch of exactly 2 is.
        System.setProperty("orm.dataentity.localcache.maxkeysize.bd_limited", "2");
        cache.put("bd_limited", rows("1", "2", "3"), 600);
        assertTrue(cache.getKeys("bd_limited").isEmpty());
        cache.put("bd_limited", rows("1", "2"), 600);
        assertEquals(2, cache.getKeys("bd_limited").size());

        // A null type is dropped without an exception.
        cache.put(null, rows("1"), 600);
        // bd_longer_than_ten has 18 characters, over the limit of 10, so the put stores nothing;
        // the limit is cleared before the read, so the read itself is not limited.
        System.setProperty("bos.dataentity.cache.maxSubTypeKeyLength", "10");
        cache.put("bd_longer_than_ten", rows("1"), 600);
        System.clearProperty("bos.dataentity.cache.maxSubTypeKeyLength");
        assertNull(cache.get("bd_longer_than_ten", "1"));
    }

    @Test
    void removalsReachTheOtherNode() {
        cache.put("bd_unit", rows("1", "2"), 600);
        cache.put("bd_group", rows("1"), 600);
        cache.put("bd_org", rows("1"), 600);
        otherNode.put("bd_unit", rows("1", "2"), 600);

        // The remove on otherNode drops its own copy at once. This node keeps value1 until the
        // validation task reads the mark, and then loses key 1 only.
        otherNode.remove("bd_unit", new String[]{"1"});
        assertNull(otherNode.get("bd_unit", "1"));
        assertEquals("value1", cache.get("bd_unit", "1"));
        runTask("DataEntityCacheValidationTask", 5);
        assertEquals(Arrays.asList(null, "value2"), cache.get("bd_unit", new String[]{"1", "2"}));

        otherNode.remove("bd_group");
        otherNode.remove(new String[]{"bd_org"});
        // Whole-type removals, by name or by an array of names, show here on the next read with no
        // task run, because the local memory of marks was set to zero.
        assertNull(cache.get("bd_group", "1"));
        assertNull(cache.get("bd_org", "1"));

        // removeLocal leaves no mark: the other node keeps its copy.
        cache.removeLocal("bd_unit", new String[]{"2"});
        assertNull(cache.get("bd_unit", "2"));
        // The task finds no mark for key 2, so otherNode's copy stays.
        runTask("DataEntityCacheValidationTask", 10);
        assertEquals("value2", otherNode.get("bd_unit", "2"));
    }

    @Test
    void aKeyMarkedAgainInALaterPeriodReachesTheOtherNode() {
        // An older mark in the previous 3-minute period's hash, named as StateManage names it.
        int period = (int) (System.currentTimeMillis() % 86400000 / 180000);
        String previous = String.format("%02d", period == 0 ? 479 : period - 1);
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("dataentity").put(
                Configs.BASECACHECACHEKEY_PREFIX + "_lastmodify_keys_" + previous,
                "bd_twice" + StateManage.TYPEANDKEYSPLIT + "2", String.valueOf(SequenceIdUtils.gen()), 600);

        cache.put("bd_twice", rows("1", "2", "3"), 600);
        // The key was marked in the earlier period before this removal marks it again; the check
        // is that the new mark still reaches this node.
        otherNode.remove("bd_twice", new String[]{"2"});
        runTask("DataEntityCacheValidationTask", 5);
        assertEquals(Arrays.asList("value1", null, "value3"), cache.get("bd_twice", new String[]{"1", "2", "3"}));
    }

    @Test
    void manyKeyChangesMarkTheWholeType() {
        String[] keys = new String[22];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = String.valueOf(i);
        }
        cache.put("bd_customer", rows(keys), 600);
        // Removing 21 keys in one call passes the limit of 20 changes per type and period, so the
        // whole type is marked. Key 21, never removed, is gone too, with no task run.
        otherNode.remove("bd_customer", Arrays.copyOf(keys, 21));
        assertNull(cache.get("bd_customer", "21"));
    }

    @Test
    void longTypesAreShortenedAndMappedBack() {
        // A type name of 62 characters, whose key mark must still reach this node through the
        // task.
        String longType = "bd_material_" + "x".repeat(50);
        cache.put(longType, rows("1", "2"), 600);
        otherNode.remove(longType, new String[]{"1"});
        runTask("DataEntityCacheValidationTask", 5);
        assertEquals(Arrays.asList(null, "value2"), cache.get(longType, new String[]{"1", "2"}));
    }

    @Test
    void typesExpireAfterTheirTimeoutSinceTheLastRead() throws InterruptedException {
        // Timeline: put with a 1000 ms timeout, then a read at 700 ms. At 1400 ms, only 700 ms
        // after that read, the task keeps the type, and the read after it counts again. 1100 ms
        // later, past the timeout since that read, the task drops the type.
        cache.put("bd_expiring", rows("1"), 1000, TimeUnit.MILLISECONDS);
        Thread.sleep(700);
        assertEquals("value1", cache.get("bd_expiring", "1"));
        Thread.sleep(700);
        runTask("DataEntityCacheTimeExpireTask", 1);
        assertEquals("value1", cache.get("bd_expiring", "1"));
        Thread.sleep(1100);
        runTask("DataEntityCacheTimeExpireTask", 2);
        assertNull(cache.get("bd_expiring", "1"));
    }
}
