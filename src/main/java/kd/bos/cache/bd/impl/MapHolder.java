/*
 * Serializable contract for the per-type key/value map held in a ValueHolder, with bulk put,
 * lookup, removal, length reporting and trimming operations.
 */
package kd.bos.cache.bd.impl;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.cache.bd.impl.statistics.Statistics;

public interface MapHolder extends Serializable {

    /**
     * Every holder created here is a MapLocalMemoryCache bound to the given Statistics.
     */
    public static MapHolder create(Map<String, String> fromMap, Statistics statistics){
        return new MapLocalMemoryCache(fromMap, statistics);
    }

    public void putAll(String type, Map<String, String> keyValues);

    public List<String> getKeys();

    public void remove(String key);

    public String get(String key);

    public long totalLength();

    public long reduceHalfLength();

    public long reduceNotUsed();

    public boolean containsKeyPreGet(String key);
}
