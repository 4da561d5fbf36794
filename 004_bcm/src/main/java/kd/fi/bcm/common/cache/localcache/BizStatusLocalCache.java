/*
 * Supplies the biz-status cache: a local memory store named bcm_$bizStatusCache, obtained per
 * getAcctId() value, with all get, load and invalidate behaviour inherited from
 * AbstractLocalCache.
 */
package kd.fi.bcm.common.cache.localcache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.fi.bcm.common.enums.CacheTypeEnum;

public class BizStatusLocalCache extends AbstractLocalCache {

    private static final CacheConfigInfo cacheConfig = new CacheConfigInfo();

    static {
        // Static config, so every instance passes the same settings: timeout 60, at most 5000
        // items.
        cacheConfig.setTimeout(60);
        cacheConfig.setMaxItemSize(5000);
    }

    private BizStatusLocalCache(LocalMemoryCache cache) {
        super(cache);
    }

    public BizStatusLocalCache() {
        this(CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "bcm_$bizStatusCache", cacheConfig));
    }

    @Override
    public CacheTypeEnum getCacheType() {
        return CacheTypeEnum.BizStatusCache;
    }
}
