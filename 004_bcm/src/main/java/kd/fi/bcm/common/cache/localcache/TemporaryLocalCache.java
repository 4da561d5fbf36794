/*
 * Supplies a local memory store named bcm_$temporaryCache, obtained per getAcctId() value, with
 * all behaviour inherited from AbstractLocalCache; getCacheType reports CacheTypeEnum.CommonCache.
 */
package kd.fi.bcm.common.cache.localcache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.fi.bcm.common.enums.CacheTypeEnum;

public class TemporaryLocalCache  extends AbstractLocalCache {

    private static final CacheConfigInfo cacheConfig = new CacheConfigInfo();

    static {
        // Timeout 10 and up to 10000 items, the shortest timeout and the largest item limit among
        // these stores.
        cacheConfig.setTimeout(10);
        cacheConfig.setMaxItemSize(10000);
    }

    private TemporaryLocalCache(LocalMemoryCache cache) {
        super(cache);
    }

    public TemporaryLocalCache() {
        this(CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "bcm_$temporaryCache", cacheConfig));
    }

    @Override
    public CacheTypeEnum getCacheType() {
        return CacheTypeEnum.CommonCache;
    }
}
