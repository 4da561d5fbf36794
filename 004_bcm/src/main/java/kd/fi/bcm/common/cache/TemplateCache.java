/*
 * Gives AbstractCache a Guava cache of up to 100 entries that expire 60 minutes after their last
 * access, and tags it as the template model read cache type.
 */
package kd.fi.bcm.common.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import kd.fi.bcm.common.enums.CacheTypeEnum;

/***
 * @description : 模板缓存
 ***/
public class TemplateCache extends AbstractCache {

    /***
     * 请提供空缓存
     * 
     * @param cache
     */
    private TemplateCache(Cache<String, Object> cache) {
        // The cache passed in should be empty.
        super(cache);
    }

    /***
     * 最大容量100，访问后60分钟过期
     */
    public TemplateCache() {
        this(CacheBuilder.newBuilder().maximumSize(100).expireAfterAccess(60, TimeUnit.MINUTES).build());
    }

    @Override
    public CacheTypeEnum getCacheType() {
        return CacheTypeEnum.TemplateModelReadCache;
    }

}
