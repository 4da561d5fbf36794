/*
 * Gives AbstractCache a Guava cache of up to 10000 soft-referenced entries that expire 20 seconds
 * after their last access, with statistics recorded, and tags it as the temporary cache type.
 */
package kd.fi.bcm.common.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import kd.fi.bcm.common.enums.CacheTypeEnum;

/***
 * @description : 临时缓存，默认过期20秒
 ***/
public class TemporaryCache extends AbstractCache {

    /***
     * 请提供空缓存
     * 
     * @param cache
     */
    private TemporaryCache(Cache<String, Object> cache) {
        super(cache);
    }
    
    /***
     * 最大容量10000，默认20秒过期，使用softValues回收
     */
    public TemporaryCache() {
        // softValues lets the garbage collector drop entries under memory pressure before their
        // 20-second expiry.
        this(CacheBuilder.newBuilder().recordStats().softValues().maximumSize(10000).expireAfterAccess(20, TimeUnit.SECONDS).build());
    }

    @Override
    public CacheTypeEnum getCacheType() {
        return CacheTypeEnum.TemporaryCache;
    }

}
