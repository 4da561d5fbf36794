/*
 * Supplies the common cache, a local memory store named bcm_$commonCache obtained per getAcctId()
 * value, with all behaviour inherited from AbstractLocalCache.
 */
package kd.fi.bcm.common.cache.localcache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.fi.bcm.common.enums.CacheTypeEnum;

public class CommonLocalCache extends AbstractLocalCache {

    private static final CacheConfigInfo cacheConfig = new CacheConfigInfo();

    static {
        // 3*60*60 gives a timeout of 10800, with at most 500 items.
        cacheConfig.setTimeout(3*60*60);
        cacheConfig.setMaxItemSize(500);
    }

    private CommonLocalCache(LocalMemoryCache cache) {
        super(cache);
    }

    public CommonLocalCache() {
        this(CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "bcm_$commonCache", cacheConfig));
    }

    @Override
    public CacheTypeEnum getCacheType() {
        return CacheTypeEnum.CommonCache;
    }
}
