/*
 * Contract for the string-keyed caches: load on miss, lookup, put, and invalidation by one key,
 * several keys, key prefix or everything, with each cache reporting its CacheTypeEnum.
 */
package kd.fi.bcm.common.cache;

import kd.fi.bcm.common.enums.CacheTypeEnum;

public interface ICache {

    <T> T getOrLoad(String key, GlobalCacheServiceHelper.ILoader<T> loader);

    <T> T getIfPresent(String key);

    void replaceCache(String key,Object value);

    void invalidateStartsWithKey(String key);

    void invalidateByKey(String key);

    void invalidateAll();

    CacheTypeEnum getCacheType();

    void put(String key,Object value);

    void invalidateByKeys(String... keys);
}
