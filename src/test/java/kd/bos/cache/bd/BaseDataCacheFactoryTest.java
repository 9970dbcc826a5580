/*
 * Checks that BaseDataCacheFactory reads bos.dataentity.cache.type on every getCache call. local
 * gives the local cache, no setting gives the Redis cache, and any other value throws. The
 * property is set, cleared and set again within one test, so the factory must not keep its first
 * choice. The property is cleared at the end so that later tests see the default.
 */
package kd.bos.cache.bd;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.cache.bd.impl.LocalDataEntityCache;
import kd.bos.cache.bd.impl.RedisDataEntityCache;
import kd.bos.exception.KDException;

class BaseDataCacheFactoryTest {

    @Test
    void picksTheCacheBySetting() {
        System.setProperty("bos.dataentity.cache.type", "local");
        assertInstanceOf(LocalDataEntityCache.class, BaseDataCacheFactory.getCache());
        assertFalse(BaseDataCacheFactory.isDistributeCache());

        System.clearProperty("bos.dataentity.cache.type");
        assertInstanceOf(RedisDataEntityCache.class, BaseDataCacheFactory.getCache());
        assertTrue(BaseDataCacheFactory.isDistributeCache());

        System.setProperty("bos.dataentity.cache.type", "memcached");
        KDException e = assertThrows(KDException.class, BaseDataCacheFactory::getCache);
        assertTrue(e.getMessage().contains("unsupportedConfigType") && e.getMessage().contains("memcached"), e.getMessage());
        // isDistributeCache stays true for the unsupported value memcached, though getCache throws
        // for it.
        assertTrue(BaseDataCacheFactory.isDistributeCache());
        System.clearProperty("bos.dataentity.cache.type");
    }
}
