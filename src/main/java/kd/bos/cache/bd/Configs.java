/*
 * Reads the tunables of the entity data cache from JVM system properties, each with a built-in
 * default, and holds the fixed cache-type names and a cluster-scoped key prefix. The getters read
 * the property again on every call, so a property set later is seen by later callers.
 * Integer.getInteger falls back to the default when the property is missing or is not a valid
 * integer.
 */
package kd.bos.cache.bd;

import kd.bos.instance.Instance;

public class Configs {

    public static final String LOG_KEY_WORDS = "[basedatalocalcache] ";

    public static final String LOCAL_TYPE = "local";
    public static final String REDIS_TYPE = "redis";
    /**
     * Evaluated once when the class loads, so the cluster name in the prefix stays fixed for the
     * life of the JVM.
     */
    public static final String BASECACHECACHEKEY_PREFIX = Instance.getClusterName() +"_nbdcache_";

    public static String getCacheType(){
        return System.getProperty("bos.dataentity.cache.type", REDIS_TYPE);
    }

    public static int backendTimerCyclePeriod(){
        return Integer.getInteger("bos.dataentity.cache.backendTimerCyclePeriod.millis", 6000);
    }

    public static String getCacheDiskStorePath(){
        return System.getProperty("bos.dataentity.cache.diskstore.path");
    }

    public static Integer getLocalCacheMaxEntitySize(){
        return Integer.getInteger("bos.dataentity.cache.maxEntitySize", 300_000);
    }

    public static Integer getLocalCacheMaxStringTotalLength(){
        // The default is 100 * 1024 * 1024 = 104,857,600. CacheSizeCheckTask compares it with the
        // summed value lengths of all cached holders.
        return Integer.getInteger("bos.dataentity.cache.maxStringTotalLength", 100 * 1024 * 1024);
    }

    public static Integer getLocalCacheMaxDiskSize(){
        return Integer.getInteger("bos.dataentity.cache.maxDiskSize", 2048);
    }

    public static Integer getMaxSubTypeKeyLength(){
        return Integer.getInteger("bos.dataentity.cache.maxSubTypeKeyLength", 10_000);
    }

    /**
     * A per-entity property overrides the global one. For entity X the lookup tries
     * "orm.dataentity.localcache.maxkeysize.X", then "orm.dataentity.localcache.maxkeysize", then
     * 300,000.
     */
    public static Integer getEntityMaxCacheRows(String entityNumber){
        String key = "orm.dataentity.localcache.maxkeysize";
        return Integer.getInteger(key + "." +entityNumber,
                Integer.getInteger(key, 300_000));
    }

    public static Integer getStateModifyTimeExpire() {
        return Integer.getInteger("bos.dataentity.cache.state.modifyTimeExpire", 3600);
    }

    public static long getKeyLocalTimeOut() {
        // The int result is widened to long on return.
        return Integer.getInteger("bos.dataentity.cache.key.localValidateTimeOut.ms", 1000);
    }

    public static int getMaxChangeItemsForConvertWhole() {
        return Integer.getInteger("bos.dataentity.cache.key.MaxChangeItemsForConvertWhole", 50);
    }

    public static int getMaxChangeItemsForEntity() {
        return Integer.getInteger("bos.dataentity.cache.key.MaxChangeItemsForEntity", 20);
    }
}
