/*
 * Builds the Ehcache store used by the local entity cache. newCache creates and initialises a
 * cache manager with a disk persistence directory. It then creates a cache named
 * "local_dataentity" with String keys, ValueHolder values, a heap pool and an expiry policy chosen
 * from system properties.
 */
package kd.bos.cache.bd.impl;

import java.io.File;
import java.time.Duration;

import kd.bos.cache.bd.Configs;
import kd.bos.instance.Instance;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.expiry.ExpiryPolicy;

/**
 * 
 * on heap size 支持基本类型 和 可以序列化对象
 * 序列化其实也是使用 java 序列化框架
 */
public class CacheManage {

    private static final String region = "local_dataentity";

    private static final String storeType = "disk";

    private final static Integer maxDiskSize = Configs.getLocalCacheMaxDiskSize();//mb

    private final static Integer maxEntitySize = Configs.getLocalCacheMaxEntitySize();//个


    /**
     * Persistence goes under rootDir/local_dataentity/<instance id>, so instances that share a
     * working directory each get their own folder.
     */
    private static CacheManager createManager(){
        //未配置存储路径时使用当前工作目录
        String rootDir = Configs.getCacheDiskStorePath();
        if(rootDir == null){
            rootDir = System.getProperty("user.dir");
        }
        CacheManager cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
                .withDefaultSizeOfMaxObjectGraph(Integer.MAX_VALUE)
                .with(CacheManagerBuilder.persistence( rootDir + File.separator + region + File.separator + Instance.getInstanceId()))
                .build(false);

        // build(false) returns a manager that is not yet initialised, so init() has to run before
        // createCache can be called on it.
        cacheManager.init();
        return cacheManager;
    }

    private static CacheConfigurationBuilder<String, ValueHolder> createCacheConfigurationBuilder(){
        // The pool is heap only and is counted in entries, 300,000 by default.
        ResourcePoolsBuilder builder = ResourcePoolsBuilder.heap(maxEntitySize);

        return CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, ValueHolder.class, builder);
    }

    public static Cache<String, ValueHolder> newCache(){

        // Boolean.getBoolean returns true only when the property equals "true", ignoring case; any
        // other value selects idle expiry.
        boolean timeToLive = Boolean.getBoolean("bos.dataentity.cache.ehcache.timeToLive");
        int timeoutSeconds = Integer.getInteger("bos.dataentity.cache.ehcache.timeout", 3600);
        CacheManager manager = createManager();
        ExpiryPolicy expiryPolicy;
        // Example with the default of 3600 seconds: time-to-live drops an entry one hour after it
        // was written, whatever reads it gets. Idle expiry drops it one hour after its last
        // access.
        if(timeToLive){
            expiryPolicy = ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(timeoutSeconds));
        }else{
            expiryPolicy = ExpiryPolicyBuilder.timeToIdleExpiration(Duration.ofSeconds(timeoutSeconds));
        }

        // Each call builds a new manager, so every caller gets its own manager and cache.
        return manager.createCache(region,
                createCacheConfigurationBuilder()
                        .withExpiry(expiryPolicy).build());
    }
}
