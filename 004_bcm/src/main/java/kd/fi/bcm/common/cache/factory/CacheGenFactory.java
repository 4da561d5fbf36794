/*
 * Hands out one ICache per cache kind and per getAcctId() value, creating it on the first request
 * and reusing it afterwards. Each getter reads the current getAcctId() and looks it up in its own
 * static ConcurrentHashMap, so the five kinds never share instances. Because computeIfAbsent is
 * used, concurrent first calls for the same id end up with a single instance. Nothing here removes
 * entries, so a created cache stays in its map for as long as the class is loaded.
 */
package kd.fi.bcm.common.cache.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.cache.CacheKeyUtil;
import kd.fi.bcm.common.cache.ICache;
import kd.fi.bcm.common.cache.TemporaryCache;
import kd.fi.bcm.common.cache.localcache.BizStatusLocalCache;
import kd.fi.bcm.common.cache.localcache.CommonLocalCache;
import kd.fi.bcm.common.cache.localcache.DimMemberLocalCache;
import kd.fi.bcm.common.cache.localcache.TemplateLocalCache;

public class CacheGenFactory {

    /**
     * Each map holds at most one cache per getAcctId() value and is filled only by the getter
     * whose name matches it.
     */
    private static Map<String,ICache> commonCachFoctory=new ConcurrentHashMap<>();
    private static Map<String,ICache> temporaryCacheFoctory=new ConcurrentHashMap<>();
    private static Map<String,ICache> templateModelReadFoctory=new ConcurrentHashMap<>();
    private static Map<String,ICache> dimMemberCacheFoctory=new ConcurrentHashMap<>();
    private static Map<String,ICache> bizStatusCacheFoctory=new ConcurrentHashMap<>();

    public static ICache getCommonCache() {
        return commonCachFoctory.computeIfAbsent(CacheKeyUtil.getAcctId(), k -> new CommonLocalCache());
    }

    public static ICache getTemporaryCache() {
        return temporaryCacheFoctory.computeIfAbsent(CacheKeyUtil.getAcctId(), k -> new TemporaryCache());
    }

    public static ICache getTemplateModelReadCache() {
        return templateModelReadFoctory.computeIfAbsent(CacheKeyUtil.getAcctId(), k -> new TemplateLocalCache());
    }

    public static ICache getDimMemberCacheCache() {
        return dimMemberCacheFoctory.computeIfAbsent(CacheKeyUtil.getAcctId(), k -> new DimMemberLocalCache());
    }

    public static ICache getBizStatusCache() {
        return bizStatusCacheFoctory.computeIfAbsent(CacheKeyUtil.getAcctId(), k -> new BizStatusLocalCache());
    }
}
