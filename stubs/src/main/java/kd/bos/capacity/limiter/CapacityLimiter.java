/*
 * This stub only logs a warning when a value passes the threshold.
 */
package kd.bos.capacity.limiter;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the platform's capacity monitor: logs a warning when a value passes its scene's
 * threshold.
 */
public class CapacityLimiter {

    private static final Log log = LogFactory.getLog(CapacityLimiter.class);

    public static void limit(CapacityScene scene, long value, String suggestion) {
        if (value > scene.threshold) {
            log.warn("[" + scene.name + "] " + scene.description + ": " + value + " " + scene.showUnit
                    + " over " + scene.threshold + ". ", suggestion);
        }
    }
}
