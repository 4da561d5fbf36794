/*
 * Supplies the template-model read cache, a local memory store named bcm_$Template obtained per
 * getAcctId() value, with all behaviour inherited from AbstractLocalCache.
 */
package kd.fi.bcm.common.cache.localcache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.fi.bcm.common.enums.CacheTypeEnum;

public class TemplateLocalCache extends AbstractLocalCache {

    private static final CacheConfigInfo cacheConfig = new CacheConfigInfo();

    static {
        // 1*60*60 gives a timeout of 3600, with at most 300 items.
        cacheConfig.setTimeout(1*60*60);
        cacheConfig.setMaxItemSize(300);
    }

    private TemplateLocalCache(LocalMemoryCache cache) {
        super(cache);
    }

    public TemplateLocalCache() {
        this(CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(),"bcm_$Template", cacheConfig));
    }

    @Override
    public CacheTypeEnum getCacheType() {
        return CacheTypeEnum.TemplateModelReadCache;
    }
}
