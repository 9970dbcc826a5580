/*
 * Reports capacity overruns of the local entity cache to CapacityLimiter. One scene covers the
 * total cached value length in characters, the other the cached row count.
 */
package kd.bos.cache.bd.impl;

import kd.bos.cache.bd.Configs;
import kd.bos.capacity.limiter.CapacityLimiter;
import kd.bos.capacity.limiter.CapacityScene;

public class LocalMaxLimit {

    public static void limitStringLengthLogEvent(long length){
        // The threshold is two thirds of the configured total length, computed in int arithmetic;
        // the default of 104,857,600 gives 69,905,066.
        CapacityScene  cs = new CapacityScene("basedatacachelengthoverload",
                "The usage of cache memory for basic data has exceeded the limit",
                (Configs.getLocalCacheMaxStringTotalLength() * 2 /3),
                false, true,true);
        cs.setShowUnit("characters");
        CapacityLimiter.limit(cs, length, "Automatic elimination will occur. Please check whether there are too many cached fields or if the cached content is too large, and adjust the cache content to provide a better cache utilization rate");
    }

    /**
     * Unlike the length check, the row limit is supplied by the caller.
     */
    public static void limitRowsLengthLogEvent(long rows, long maxRows){
        CapacityScene  cs = new CapacityScene("basedatacacherowsoverload",
                "The number of cached rows in the basic data exceeds the limit",
                maxRows,
                false, true,true);
        cs.setShowUnit("rows");
        CapacityLimiter.limit(cs, rows, "Automatic elimination will occur. Please check if there are too many cached rows and improve cache utilization");
    }
}
