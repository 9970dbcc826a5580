/*
 * Produces increasing ids by incrementing one shared counter key in the distributed "dataentity"
 * cache, passing a 24-hour expiry with each increment.
 */
package kd.bos.cache.bd.impl;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class SequenceIdUtils {
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("dataentity");

    private static final String SequenceIdKEY = "SEQUENCEIDKEY_BASEDATA";

    public static long gen() {
        return cache.inc(SequenceIdKEY, 24, TimeUnit.HOURS);
    }
}
