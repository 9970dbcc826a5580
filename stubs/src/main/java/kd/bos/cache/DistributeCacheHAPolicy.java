package kd.bos.cache;

/**
 * Stand-in for the platform's high-availability policy of the shared cache; the one Redis server
 * here has none to choose.
 */
public class DistributeCacheHAPolicy {
}
