package kd.fi.bcm.common.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import kd.fi.bcm.common.enums.CacheTypeEnum;

/**
 * Dimension-member cache: same as AbstractCache, but its Guava store records statistics and drops
 * entries left unaccessed for 60 minutes.
 */
public class DimMemberCache extends AbstractCache {
    private DimMemberCache(Cache<String, Object> cache) {
        super(cache);
    }

    public DimMemberCache() {
        this(CacheBuilder.newBuilder().recordStats().expireAfterAccess(60, TimeUnit.MINUTES).build());
    }

    @Override
    public CacheTypeEnum getCacheType() {
        return CacheTypeEnum.DimMemberCache;
    }
}
