/*
 * Static wrapper over the platform application cache for the "_bcm." region, plus helpers that
 * read, write and invalidate template-dispense entries. Those entries are keyed by a constant
 * prefix followed by a model number. Invalidation removes both the full and the partial entry and
 * notifies consumers through MQ. It then marks the model in the thread cache, so repeat calls on
 * the same thread do nothing.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;

public class AppCacheServiceHelper {

    public static final String APP_BCM = "_bcm.";
    private static final String CACHE_KEY_TMPLDISPENSE_DEL = "haveDeleteTmplDispenseCache";
    /**
     * The cache is looked up on every call rather than held in a field, and every key used below
     * lives in this region.
     */
    private static IAppCache getAppCache(){
        return AppCache.get(APP_BCM);
    }

    /**
     * 放对象
     */
    public static void put(String key, Object value) {
        getAppCache().put(key, value);
    }

    /**
     * 放对象
     */
    public static void put(String key, Object value, int timeout) {
        // The timeout is passed unchanged to IAppCache.put.
        getAppCache().put(key, value, timeout);
    }

    /**
     * 获取对象
     */
    public static String getString(String key) {
        return getAppCache().get(key, String.class);
    }

    /**
     * 获取对象
     */
    public static Object get(String key) {
        return getAppCache().get(key, Object.class);
    }

    /**
     * 获取对象
     */
    public static <T> T get(String key, Class<T> clz) {
        return getAppCache().get(key, clz);
    }

    /**
     * 删除缓存
     */
    public static void remove(String key) {
        getAppCache().remove(key);
    }

    /**
     * 清空缓存
     */
    public static void clear() {
        getAppCache().clear();
    }

    /**
     * 清除模版分发(存在组织关联的)缓存，同一线程内每个体系只清除一次
     */
    public static void removeTemplateDispenseCache(String modelNum) {
        // The flag key is the constant plus the model number, so each model on a thread is
        // invalidated once, independently of the others.
        if (ThreadCache.exists(CACHE_KEY_TMPLDISPENSE_DEL + modelNum)) {
            return;
        }
        getAppCache().remove(CacheKeyConstant.KEY_TMPL_DISPENSE_MAP_ORG + modelNum);
        getAppCache().remove(CacheKeyConstant.KEY_TMPL_DISPENSE_MAP_ORG_PART + modelNum);
        // 向MQ发送消息。 在消费端删除对应的本地缓存。
        MQMessagePublisherServiceHelper.publishInvalidateTemplateDispense(modelNum);
        // The flag is set only after both removals and the MQ publish, so if any of them throws,
        // the flag is absent and a later call on this thread tries again.
        ThreadCache.put(CACHE_KEY_TMPLDISPENSE_DEL + modelNum, true);
    }
    public static String getTemplateDispenseCache(String modelNum) {
        // This reads the same key that removeTemplateDispenseCache clears; model "M01" uses
        // "tmpl_map_org_4dispense" + "M01".
        return get(CacheKeyConstant.KEY_TMPL_DISPENSE_MAP_ORG + modelNum, String.class);
    }
    public static void cacheTemplateDispenseCache(String modelNum, String cacheItem) {
        put(CacheKeyConstant.KEY_TMPL_DISPENSE_MAP_ORG + modelNum, cacheItem);
    }
    public static String getTemplateDispenseCacheByPart(String modelNum) {
        return get(CacheKeyConstant.KEY_TMPL_DISPENSE_MAP_ORG_PART + modelNum, String.class);
    }
    public static void cacheTemplateDispenseCacheByPart(String modelNum, String cacheItem) {
        put(CacheKeyConstant.KEY_TMPL_DISPENSE_MAP_ORG_PART + modelNum, cacheItem);
    }

    public static final class CacheKeyConstant {

        public static final String KEY_TMPL_DISPENSE_MAP_ORG = "tmpl_map_org_4dispense";
        public static final String KEY_TMPL_DISPENSE_MAP_ORG_PART = "tmpl_map_org_4dispense_part_";

        public static final String KEY_TMPL_DISPENSE_LACAL_CACH = "template_dis_cache_";


    }

}
