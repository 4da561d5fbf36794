/*
 * Static entry point to the caches supplied by CacheGenFactory, choosing one by CacheTypeEnum and
 * shaping keys per cache. Temporary-cache node keys are lowercased and prefixed with a generated
 * id plus "|", so entries built under one id are kept apart and can be dropped by prefix.
 * Dimension-cache keys are the model number followed directly by the key, which lets prefix
 * invalidation clear a model's entries.
 */
package kd.fi.bcm.common.cache;

import java.util.Locale;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 全局缓存助手
 */
public class GlobalCacheServiceHelper {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(GlobalCacheServiceHelper.class);

    // 组装为一个key,表述为一次的缓存实例
    public static String getOrCreateCacheKey() {
        // The first call stores a generated id in ThreadCache under "cache_node_prefix"; later
        // calls in that ThreadCache scope reuse it, so getOrLoadNode and getIfPresent build the
        // same prefix.
        return ThreadCache.get("cache_node_prefix", () -> {
            return DBServiceHelper.genStringId();
        });
    }

    private static String packKey(String prefix, String key) {
        // packKey("abc", "node1") gives "abc|node1".
        return prefix + "|" + key;
    }

    public static <T> T getOrLoadFromCommonCache(String key, ILoader<T> loader) {
        return CacheGenFactory.getCommonCache().getOrLoad(key, loader::load);
    }

    /**
     * Returns the key unchanged; packAboutDimCacheKey passes the model number through it.
     */
    public static String getEncoderKey(String key) {
        return key;
    }

    public static <T> T getOrLoadNode(String key, ILoader<T> loader) {
        // Lowercasing with Locale.ENGLISH keeps keys independent of the default locale. Prefix
        // "p1" and key "Acct" give "p1|acct", so "ACCT" hits the same entry.
        return CacheGenFactory.getTemporaryCache().getOrLoad(packKey(getOrCreateCacheKey(), key.toLowerCase(Locale.ENGLISH)), loader::load);
    }

    public static <T> T getOrLoadNodeFixKey(String key, ILoader<T> loader) {
        // No generated prefix, so the entry is shared whatever prefix ThreadCache holds.
        return CacheGenFactory.getTemporaryCache().getOrLoad(key.toLowerCase(Locale.ENGLISH), loader::load);
    }

    public static <T> T getIfPresent(String key) {
        // Must lowercase and prefix exactly as getOrLoadNode does, or its entries are not found.
        return CacheGenFactory.getTemporaryCache().getIfPresent(packKey(getOrCreateCacheKey(), key.toLowerCase(Locale.ENGLISH)));
    }

    public static void invalidateAllCurrentCache(String processId) {
        // Removes temporary keys that begin with processId; passing the generated prefix clears
        // every node entry built under it.
        CacheGenFactory.getTemporaryCache().invalidateStartsWithKey(processId);
    }

    public static void invalidateCacheByKey(String key) {
        // The key is used as given, not lowercased or prefixed, so entries from getOrLoadNode need
        // the packed form "prefix|lowercased key".
        CacheGenFactory.getTemporaryCache().invalidateByKey(key);
    }

    public static <T> T getImmutableTemplateModelOn(String key, ILoader<T> loader) {
        return CacheGenFactory.getTemplateModelReadCache().getOrLoad(key, loader::load);
    }

    public static void invalidateTemplateModel(String key) {
        CacheGenFactory.getTemplateModelReadCache().invalidateByKey(key);
    }

    public static <T> T getOrLoadAboutDim(String modelNum, String key, ILoader<T> loader) {
        // No separator: model "M1" and key "acct" give "M1acct".
        String cacheKey = packAboutDimCacheKey(modelNum, key);
        return CacheGenFactory.getDimMemberCacheCache().getOrLoad(cacheKey, loader::load);
    }

    public static void invalidateAboutDim(String modelNum, String key) {
        String cacheKey = packAboutDimCacheKey(modelNum, key);
        CacheGenFactory.getDimMemberCacheCache().invalidateByKey(cacheKey);
    }

    public static void invalidateAllAboutDim(String modelNum, String key) {
        String prefix = packAboutDimCacheKey(modelNum, key);
        CacheGenFactory.getDimMemberCacheCache().invalidateStartsWithKey(prefix);
    }

    public static void invalidateAllAboutDimByFixedKey(String key) {
        CacheGenFactory.getDimMemberCacheCache().invalidateStartsWithKey(key);
    }

    private static String packAboutDimCacheKey(String modelNum, String key) {
        return getEncoderKey(modelNum) + key;
    }

    public static void invalidateAnyCache(CacheTypeEnum cacheType) {
        // Any other value, including TemporaryCache, BizStatusCache and null, clears the
        // dimension, template, common and temporary caches plus LocalCacheHelper; BizStatusCache's
        // own store is not cleared here.
        if (CacheTypeEnum.DimMemberCache == cacheType) {
            CacheGenFactory.getDimMemberCacheCache().invalidateAll();
            log.info(String.format("GlobalCacheServiceHelper clear all cache trace id:%s", RequestContext.get().getTraceId()));
        } else if (CacheTypeEnum.TemplateModelReadCache == cacheType) {
            CacheGenFactory.getTemplateModelReadCache().invalidateAll();
        } else if (CacheTypeEnum.CommonCache == cacheType) {
            CacheGenFactory.getCommonCache().invalidateAll();
        } else {
            log.info(String.format("GlobalCacheServiceHelper clear all cache other trace id:%s", RequestContext.get().getTraceId()));
            CacheGenFactory.getDimMemberCacheCache().invalidateAll();
            CacheGenFactory.getTemplateModelReadCache().invalidateAll();
            CacheGenFactory.getCommonCache().invalidateAll();
            CacheGenFactory.getTemporaryCache().invalidateAll();
            LocalCacheHelper.clear();
        }
    }

    public static void replaceCache(CacheTypeEnum cacheType,String cacheKey,Object value) {
        // Every type not matched above, including BizStatusCache and null, writes to the temporary
        // cache.
        if (CacheTypeEnum.DimMemberCache == cacheType) {
            CacheGenFactory.getDimMemberCacheCache().replaceCache(cacheKey,value);
        } else if (CacheTypeEnum.TemplateModelReadCache == cacheType) {
            CacheGenFactory.getTemplateModelReadCache().replaceCache(cacheKey,value);
        } else if (CacheTypeEnum.CommonCache == cacheType) {
            CacheGenFactory.getCommonCache().replaceCache(cacheKey,value);
        } else {
            CacheGenFactory.getTemporaryCache().replaceCache(cacheKey,value);
        }
    }


    public static ICache getCache(CacheTypeEnum cacheType) {
        // Of the helpers here, only this lookup reaches BizStatusCache; an unlisted type or null
        // throws "not support cache type …".
        if (CacheTypeEnum.DimMemberCache == cacheType) {
            return CacheGenFactory.getDimMemberCacheCache();
        } else if (CacheTypeEnum.TemplateModelReadCache == cacheType) {
            return CacheGenFactory.getTemplateModelReadCache();
        } else if (CacheTypeEnum.CommonCache == cacheType) {
            return CacheGenFactory.getCommonCache();
        } else if (CacheTypeEnum.TemporaryCache == cacheType) {
            return CacheGenFactory.getTemporaryCache();
        } else if (CacheTypeEnum.BizStatusCache == cacheType) {
            return CacheGenFactory.getBizStatusCache();
        } else {
            throw new RuntimeException(String.format("not support cache type %s", cacheType == null ? "null" : cacheType.toString()));
        }
    }


    public static ICache getCommonCache() {
        return getCache(CacheTypeEnum.CommonCache);
    }

    public static ICache getDimMemberCache() {
        return getCache(CacheTypeEnum.DimMemberCache);
    }

    public static ICache getBizStatusCache() {
        return getCache(CacheTypeEnum.BizStatusCache);
    }


    public interface ILoader<T> {
        T load();
    }

    public static <T> T getOrLoadChkCheckCache(String key, ILoader<T> loader) {
        // Fixed "chkcheckcache_" prefix with the lowercased key and no generated id, so these
        // entries are shared across ids.
        return CacheGenFactory.getTemporaryCache().getOrLoad("chkcheckcache_" + key.toLowerCase(Locale.ENGLISH), loader::load);
    }


}
