/*
 * Dimension-member cache over the store bcm_$dimMemberCache that adds per-key locking to
 * getOrLoad. When a key is not yet recorded and stored, concurrent callers for that key run one at
 * a time, so the loader is not run in parallel for the same key. Keys that are already present
 * skip the lock and use the inherited path directly.
 */
package kd.fi.bcm.common.cache.localcache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.CacheTypeEnum;

public class DimMemberLocalCache extends AbstractLocalCache {
    private static final CacheConfigInfo cacheConfig = new CacheConfigInfo();
    /**
     * One ReentrantLock per key that went through the locked path; locks are keyed by the cache
     * key string.
     */
    private final ConcurrentHashMap<String, ReentrantLock> entrantLocks = new ConcurrentHashMap<>(16);

    static {
        // The timeout comes from the system property dim_local_cache_time, read once at class
        // load, and defaults to 21600 (6*60*60).
        cacheConfig.setTimeout(Integer.getInteger("dim_local_cache_time", 6*60*60));
        cacheConfig.setMaxItemSize(500);
    }

    private DimMemberLocalCache(LocalMemoryCache cache) {
        super(cache);
    }

    public DimMemberLocalCache() {
        this(CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "bcm_$dimMemberCache", cacheConfig));
    }
    @Override
    public CacheTypeEnum getCacheType() {
        return CacheTypeEnum.DimMemberCache;
    }

    /*
     *按key加可重入锁，未缓存时避免并发重复加载
     */
    @Override
    public <T> T getOrLoad(String key, GlobalCacheServiceHelper.ILoader<T> loader) {
        // Fast path: the key is recorded and still stored, so no lock is taken, though the parent
        // still applies its staleness check.
        if (this.isExist(key))
            return super.getOrLoad(key, loader);
        try {
            // Callers for the same missing key wait here; after the first one loads, the others
            // find the value in the store and skip the loader unless the app stamp has moved on.
            entrantLocks.computeIfAbsent(key,k->new ReentrantLock()).lock();
            return super.getOrLoad(key, loader);
        } finally {
            entrantLocks.get(key).unlock();
        }
    }
}
