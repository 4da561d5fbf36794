/*
 * Common cache backed by a Guava store that records statistics and drops an entry after 30 minutes
 * with no read or write; all other behaviour comes from AbstractCache.
 */
package kd.fi.bcm.common.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import kd.fi.bcm.common.enums.CacheTypeEnum;

/**
 * 通用缓存，一些固定数据可以存放在这里，过期时间30分钟
 *
 */
public class CommonCache extends AbstractCache {
    private CommonCache(Cache<String, Object> cache) {
        super(cache);
    }

    public CommonCache() {
        this(CacheBuilder.newBuilder().recordStats().expireAfterAccess(30, TimeUnit.MINUTES).build());
    }

    @Override
    public CacheTypeEnum getCacheType() {
        return CacheTypeEnum.CommonCache;
    }

}
