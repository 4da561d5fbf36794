/*
 * Wraps a local in-memory cache region named "bcm" per account, created on demand with a single
 * shared config (timeout 30, at most 100000 items), so it needs fewer remote cache calls. The
 * loader variant stores null results as a NULL marker so they are not reloaded, and it also
 * memoizes per thread through ThreadCache.
 */
package kd.fi.bcm.common.cache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;

/**
 * description: 本地缓存帮助类，减少对redis调用，方法包括put、get、clear
 *
 */
public class LocalCacheHelper {

    /**
     * Stored in place of a null loader result and recognized by identity.
     */
    private static final LocalCacheNullValue NULL = new LocalCacheNullValue();

    private static final CacheConfigInfo cacheConfig;

    static {
        cacheConfig = new CacheConfigInfo();
        cacheConfig.setTimeout(30);
        cacheConfig.setMaxItemSize(100000);
        cacheConfig.setTimeToLive(false);
    }

    public static void put(String key, Object content) {
        // Null content is skipped, so null can never be cached here.
        if (content != null) {
            CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                    CacheKeyUtil.getAcctId(), "bcm", cacheConfig).put(key, content);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Class<T> clazz) {
        Object value = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                CacheKeyUtil.getAcctId(), "bcm", cacheConfig).get(key);
        // A stored NULL marker and a missing key both come back as null.
        return NULL == value ? null : (T) value;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, CacheLoader<T> loader) {
        // Checks the thread cache first, then the local region, and only then the loader.
        return (T) ThreadCache.get(key, () -> {
            Object value = CacheFactory.getCommonCacheFactory()
                    .$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "bcm", cacheConfig).get(key);
            if (value == null) {
                value = loader.load();
                // A null result is stored as the marker so later calls do not run the loader
                // again.
                put(key, value == null ? NULL : value);
            } else if (NULL == value) {
                value = null;
            }
            return value;
        });
    }

    public static void clear() {
        // Empties the whole "bcm" region for the current account.
        CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                CacheKeyUtil.getAcctId(), "bcm", cacheConfig).clear();
    }
}
