/*
 * Keeps per-request caches of a model's dimension data in a static two-level map, keyed first by
 * request id and then by cache name, holding Guava caches. getOrLoadCache creates each level on
 * first use under a lock with a double check, and fills a new cache once from the given loader;
 * later calls for the same request and name reuse it. getFieldMap gives each user-defined
 * dimension a column field in dseq order, and getAllDimShortNumber gives every short number of the
 * model. Request entries leave the static map only through clear, and retireSpecificCache drops
 * single named caches.
 */
package kd.fi.bcm.business.export.strategy.helper;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

public class UserDefinedDimShortNumAndFieldMapCache {
    /**
     * Wrapped with Collections.synchronizedMap; the compound check-then-put steps also lock on the
     * map itself, which is the wrapper's own monitor.
     */
    private static Map<String, Map<String, Cache>> REQUEST_CACHES = Collections.synchronizedMap(new HashMap<>(10));

    public static void clear() {
        RequestContext rq = RequestContext.get();
        synchronized (REQUEST_CACHES) {
            // Removal happens under the same lock used for creation, so a concurrent
            // getOrLoadCache cannot add the request's entry halfway through.
            Map<String, Cache> cache = REQUEST_CACHES.get(rq.getRequestId());

            if (Objects.nonNull(cache)) {
                REQUEST_CACHES.remove(rq.getRequestId());
                // cleanUp only runs pending maintenance; clearing the inner map is what drops the
                // caches.
                cache.values().forEach(x -> x.cleanUp());
                cache.clear();
            }
        }
    }

    private static <K, V> Cache<K, V> getOrLoadCache(String cacheName, Supplier<Map<K, V>> dataMapSupplier) {
        String requestId = RequestContext.get().getRequestId();
        //一级根据请求id缓存
        Map<String, Cache> cacheMap = REQUEST_CACHES.get(requestId);

        if (Objects.isNull(cacheMap)) {
            //不同线程中正确在REQUEST_CACHES中取到缓存
            synchronized (REQUEST_CACHES) {
                // Rechecks under the lock so that two threads of the same request that both saw no
                // entry create only one map.
                if (!REQUEST_CACHES.containsKey(requestId)) {
                    REQUEST_CACHES.put(requestId, new HashMap<>(3));
                }
            }

            // Read again after the lock so that a map created by another thread is used.
            cacheMap = REQUEST_CACHES.get(requestId);
        }

        //二级根据缓存名缓存
        Cache cache = cacheMap.get(cacheName);

        if (Objects.isNull(cache)) {
            // The inner map is a plain HashMap, so this lock serializes the creation of named
            // caches for the request.
            synchronized (cacheMap) {
                if (!cacheMap.containsKey(cacheName)) {
                    // Entries expire 30 minutes after last access, and the loader runs only once,
                    // so an expired entry is not reloaded; it just disappears from the view.
                    Cache<K, V> tempCache = CacheBuilder.newBuilder().recordStats().expireAfterAccess(30, TimeUnit.MINUTES).build();
                    tempCache.putAll(dataMapSupplier.get());
                    cacheMap.put(cacheName, tempCache);

                }
            }

            cache = cacheMap.get(cacheName);
        }

        return cache;
    }

    /**
     * Removes one named cache of the current request, so the next getOrLoadCache for that name
     * runs the loader again.
     */
    private static void retireSpecificCache(String cacheName) {
        String requestId = RequestContext.get().getRequestId();
        Map<String, Cache> cacheMap = REQUEST_CACHES.get(requestId);

        if (Objects.nonNull(cacheMap)) {
            cacheMap.remove(cacheName);
        }
    }

    /**
     * 获取当前维度和字段的关联关系
     */
    public static Map<String, String> getFieldMap(long modelId) {
        // The cache name is keyed by modelId, so each model within one request gets its own map.
        return getOrLoadCache("userDefined2FieldCache_" + modelId, () -> {

            QFilter modelQf = new QFilter("model.id", "=", modelId);
            QFilter entityQf = new QFilter("membermodel", "=", "bcm_userdefinedmembertree");
            // Only dimensions whose membermodel is the user-defined member tree are read, sorted
            // by dseq.
            DynamicObjectCollection userDimensions = QueryServiceHelper.query("bcm_dimension", "id,shortnumber", new QFilter[]{modelQf, entityQf}, "dseq");
            Map<String, String> dimensionFieldMap = new HashMap<>();
            // Fields are numbered by position in dseq order: the first user-defined dimension maps
            // to effectivecombinationc1 and the second to effectivecombinationc2.
            int n = 1;
            for (DynamicObject userDimension : userDimensions) {
                StringBuilder value = new StringBuilder("effectivecombinationc");
                dimensionFieldMap.put(userDimension.getString("shortnumber"), value.append(n).toString());
                n++;
            }
            return dimensionFieldMap;
        }).asMap();
    }

    public static Set<String> getAllDimShortNumber(long modelId) {
        // Only the keys of the cached map are used; the rows are keyed by short number, so
        // duplicates collapse into one.
        return getOrLoadCache("allDims_" + modelId, () -> {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model", "=", modelId);
            DynamicObjectCollection dimQuery = QueryServiceHelper.query("bcm_dimension", "shortnumber", qfBuilder.toArray());
            Map<String, DynamicObject> ans = new HashMap<>(16);
            for (DynamicObject dynamicObject : dimQuery) {
                ans.put(dynamicObject.getString("shortnumber"), dynamicObject);
            }
            return ans;
        }).asMap().keySet();
    }
}
