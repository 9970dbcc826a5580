/*
 * Hands out one IDataEntityCache per configured cache type, creating it lazily on first request
 * and reusing it after that.
 */
package kd.bos.cache.bd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.bd.impl.LocalDataEntityCache;
import kd.bos.cache.bd.impl.RedisDataEntityCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class BaseDataCacheFactory {

    private static Map<String, IDataEntityCache> instances = new ConcurrentHashMap<>(2);

    public static IDataEntityCache getCache(){
        // The type is read from system properties on every call, so changing the property at
        // runtime creates and keeps a second instance, and the first one stays in the map.
        String type = Configs.getCacheType();
        return instances.computeIfAbsent(type, k -> {
            if(Configs.REDIS_TYPE.equals(type)) {
                return new RedisDataEntityCache();
            }else if(Configs.LOCAL_TYPE.equals(type)){
                return new LocalDataEntityCache();
            }else{
                // An exception thrown inside computeIfAbsent stores no mapping, so every later
                // call with this type fails the same way.
                throw new KDException(BosErrorCode.unsupportedConfigType, type);
            }
        });
    }

    public static boolean isDistributeCache(){
        String type = Configs.getCacheType();
        // Any value other than "local" counts as distributed, including an unsupported one.
        return !Configs.LOCAL_TYPE.equals(type);
    }


}
