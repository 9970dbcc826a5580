/*
 * Contract for a two-level string cache. A type names a group of key/value entries that are
 * written with a timeout, read, listed and removed by key, and a whole type can also be dropped. A
 * root type can separately hold a set of sub types.
 */
package kd.bos.cache.bd;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public interface IDataEntityCache {


    /**
     * Shorthand that treats the timeout as a number of seconds.
     */
    default void put(String type, Map<String, String> keyValues, int defaultTimeout){
        put(type, keyValues, defaultTimeout , TimeUnit.SECONDS);
    }
    void put(String type, Map<String, String> keyValues, int defaultTimeout, TimeUnit timeUnit);


    List<String> get(String type, String[] keys);


    void remove(String type, String[] keys);

    void remove(String[] key);

    void remove(String key);

    List<String> getKeys(String type);

    /**
     * 按单个subType获取数据
     */
    String get(String type, String key);

    boolean existPreGet(String type, String key);



    //******************************
    // 以下方法用于缓存SubType(子类型，实体里面是指实体标识)
    //******************************
    void putType(String rootType, Map<String, String> subtype, int defaultTimeout);

    List<String> getTypes(String rootType);

}
