/*
 * Local IDataEntityCache backed by an Ehcache store, in which each type maps to a ValueHolder
 * wrapping a MapHolder of key/value strings. A write merges into the type's holder and records an
 * ExpiredInfo in expireKeyMap, a map shared with the expiry and validation timer tasks. A read
 * goes through getTypeFromCache, which drops a type whose holder was created before the modify
 * time kept by StateManage and otherwise slides the type's expiry forward. Removals other than the
 * removeLocal variants also stamp a modify time in StateManage, which getTypeFromCache compares
 * against. Sub-type lists go to the distributed "dataentity" cache instead of Ehcache.
 */
package kd.bos.cache.bd.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.bd.Configs;
import kd.bos.cache.bd.IDataEntityCache;
import kd.bos.cache.bd.impl.statistics.Statistics;
import kd.bos.cache.bd.m.CacheBackendTimer;
import kd.bos.cache.bd.m.StateManage;
import kd.bos.cache.bd.m.t.DataEntityCacheTimeExpireTask;
import kd.bos.cache.bd.m.t.DataEntityCacheValidationTask;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.ehcache.Cache;

/**
 *  Ehcache本地缓存
 */
public class LocalDataEntityCache implements IDataEntityCache {

    Cache<String, ValueHolder> cache;

    /**
     * Per-type expiry records, shared with the two timer tasks registered in the constructor,
     * hence a concurrent map.
     */
    private Map<String, ExpiredInfo> expireKeyMap = new ConcurrentHashMap<>();

    private static Log log = LogFactory.getLog(LocalDataEntityCache.class);

    //用于存储 一级key，二级key，第三方缓存
    private final static DistributeSessionlessCache distributeCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("dataentity");

    /**
     * Each instance creates its own Ehcache store and registers three timer tasks that share this
     * object, expireKeyMap and the store.
     */
    public LocalDataEntityCache(){
        cache = CacheManage.newCache();

        CacheBackendTimer.registTask(new DataEntityCacheTimeExpireTask(this, this.expireKeyMap));
        CacheBackendTimer.registTask(new DataEntityCacheValidationTask(this, this.expireKeyMap));

        //判断需要进行一定的限制 ，如果达到一定的长度，进行限制
        CacheBackendTimer.registTask(new CacheSizeCheckTask(cache));
    }

    @Override
    public void put(String type, Map<String, String> keyValues, int timeout, TimeUnit timeUnit) {
        // A null or over-long type is ignored without any error or log entry.
        if(type == null || type.length() > Configs.getMaxSubTypeKeyLength()){
            return;
        }

        // Per-type row limit taken from Configs, 300,000 by default.
        int maxRows = Configs.getEntityMaxCacheRows(type);

        // The limit is checked against the incoming batch only. An oversized batch is logged and
        // skipped whole, and any entries already cached for the type stay unchanged.
        if(keyValues.size() > maxRows) {
            log.warn(Configs.LOG_KEY_WORDS + type + " basedatacache not cache ", new KDException(BosErrorCode.redisCacheOverMaxCount, "cache over count " + keyValues.size()));
            return ;
        }

        ValueHolder vh = cache.get(type);
        if(vh == null || vh.getValue() == null) {
            vh = new ValueHolder(type, keyValues);
        }else{

            MapHolder m = vh.getValue();
            m.putAll(type, keyValues);
        }
        // The merged holder is written back to the store. The type's ExpiredInfo is then replaced,
        // which restarts its expiry: a timeout of 30 seconds becomes an expiry 30,000 ms from now.
        cache.put(type, vh);

        //写个MAP过去，定时器轮询
        expireKeyMap.put(type, new ExpiredInfo(vh.getCreateAt(),
                timeUnit.toMillis(timeout)));
    }

    @Override
    public List<String> get(String type, String[] keys) {
        // A null type or key array gives an immutable empty list, not one slot per key.
        if(type == null || keys == null){
            return Collections.EMPTY_LIST;
        }

        MapHolder tMap = getTypeFromCache(type);
        if(tMap == null) {
            // For an unknown or stale type, the result is a mutable list of keys.length nulls, so
            // each position still lines up with its key.
            return new ArrayList<>(Collections.nCopies(keys.length, null));
        }
        List<String> rs = new ArrayList<>(2);
        // Results keep the order of keys, with one entry per key.
        for(String key : keys){
            rs.add(tMap.get(key));
        }
        return rs;
    }

    @Override
    public List<String> getKeys(String type) {
        MapHolder tMap = getTypeFromCache(type);

        if(tMap == null) {
            return Collections.EMPTY_LIST;
        }
        return tMap.getKeys();
    }

    @Override
    public String get(String type, String key) {
        MapHolder tMap = getTypeFromCache(type);
        // The lookup also refreshes the type's expiry through getTypeFromCache. A null key or a
        // missing type yields null.
        return (key == null || tMap == null ) ? null : tMap.get(key);
    }

    @Override
    public boolean existPreGet(String type, String key) {
        MapHolder tMap = getTypeFromCache(type);
        // Same lookup as get, but answered by containsKeyPreGet; the result is false when the key
        // or the type is absent.
        return (key == null || tMap == null ) ? false : tMap.containsKeyPreGet(key);
    }


    /**
     * Sub-type lists bypass the local store and are kept in the distributed "dataentity" cache.
     */
    @Override
    public void putType(String rootType, Map<String, String> subtype, int defaultTimeout) {
        //这里使用分布式缓存
        distributeCache.put(rootType, subtype, defaultTimeout);
    }

    @Override
    public List<String> getTypes(String rootType) {
        return distributeCache.getKeys(rootType);
    }


    /**
     * 从本地缓存取出对应类型的数据，若已被修改（创建时间早于修改时间）则删除并返回null
     */
    private MapHolder getTypeFromCache(String type){
        ValueHolder vh = cache.get(type);
        //如果是没有对应数据，则返回空
        if(vh == null || vh.getValue() == null){
            return null;
        }
        long modifyTime = StateManage.instance().getModifyTime(type);
        // Example: a holder created at 1,000 with a modify time of 1,500 is removed from the
        // store, counted as a broadcast removal, dropped from expireKeyMap, and reported as null.
        if(vh.getCreateAt() < modifyTime) {
            removedType(type, Statistics.EventType.RemoveTypeByBroadcast);
            this.expireKeyMap.remove(type);
            return null;
        }

        //访问后刷新过期时间
        ExpiredInfo expiredInfo = this.expireKeyMap.get(type);
        // A type with no ExpiredInfo is still returned; only tracked types get their expiry moved
        // forward.
        if(expiredInfo != null){
            expiredInfo.setExpiredAt();

        }

        return vh.getValue();
    }

    /**
     * 删除对应类型下的子key，并标记修改状态
     */
    @Override
    public void remove(String type, String[] keys){
        this.remove(type, keys, false);
    }

    /**
     * Same removal without stamping StateManage, so only this store changes.
     */
    public void removeLocal(String type, String[] keys){
        this.remove(type, keys, true);
    }

    private void remove(String type, String[] keys, boolean isLocal){
        if(keys == null || keys.length == 0 || type == null || type.length() > Configs.getMaxSubTypeKeyLength()){
            return ;
        }

        ValueHolder vh = cache.get(type);
        if(vh != null && vh.getValue()!= null){
            MapHolder m = vh.getValue();
            for(String key : keys){
                m.remove(key);
            }
            // The holder is written back only when it exists; the type's ExpiredInfo is left in
            // place.
            cache.put(type, vh);
        }

        if(!isLocal) {
            //标记 key的版本号
            StateManage stateManage = StateManage.instance();
            // When StateManage.isOverLoad reports the removal as too large, the whole type is
            // marked as modified instead of each key.
            if (stateManage.isOverLoad(type, keys.length)) {
                stateManage.setModifyTime(type);
            } else {
                stateManage.setModifyTime(type, keys);
            }
        }


    }

    @Override
    public void remove(String[] key){
        this.remove(key, false);
    }

    public void removeLocal(String[] key){
        this.remove(key, true);
    }

    //仅删除一级的key
    private void remove(String[] key, boolean isLocal){
        if(key == null){
            return ;
        }
        // Each type is dropped from the store and from expireKeyMap. With isLocal false, a modify
        // time is also stamped, which makes any holder created before it stale.
        for(String k : key){
            removedType(k, Statistics.EventType.RemoveTypeByInvoked);

            if(!isLocal) {
                StateManage.instance().setModifyTime(k);
            }
            this.expireKeyMap.remove(k);
        }
    }

    @Override
    public void remove(String type){
        // Unlike the array form, this form checks the type's length and always stamps the modify
        // time.
        if(type == null || type.length() > Configs.getMaxSubTypeKeyLength()){
            return ;
        }
        removedType(type, Statistics.EventType.RemoveTypeByInvoked);
        StateManage.instance().setModifyTime(type);
        this.expireKeyMap.remove(type);
    }


    /**
     * 删除，并且进行埋点
     */
    private void removedType(String type, Statistics.EventType reason){
        ValueHolder vh = cache.get(type);
        // Statistics are recorded only when a holder exists; a missing type is a no-op.
        if(vh != null){
            vh.getStatistics().removeType(reason);
            cache.remove(type);
        }
    }


    /**
     * Expiry record for one type. createAt copies the holder's creation time, and expiredAt is the
     * timeout added to the time of the last put or read. Its private members stay reachable from
     * the outer class.
     */
    public static class ExpiredInfo{

        private long createAt;

        private long expiredAt;

        private long timeOutMils;

        private ExpiredInfo(long createAt, long timeOutMils){
            this.createAt = createAt;
            this.timeOutMils = timeOutMils;
            this.expiredAt = timeOutMils + System.currentTimeMillis();
        }

        public long getCreateAt() {
            return createAt;
        }

        public long getExpiredAt() {
            return expiredAt;
        }

        private void setExpiredAt() {
            this.expiredAt = timeOutMils + System.currentTimeMillis();
        }
    }
}
