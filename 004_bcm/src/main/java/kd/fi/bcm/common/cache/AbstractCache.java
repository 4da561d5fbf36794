/*
 * Implements every ICache operation on one Guava Cache with String keys and Object values;
 * subclasses only pick the builder settings (expiry, stats) and report their cache type. Loading
 * goes through Guava's get with the loader as a Callable, so callers asking for the same missing
 * key wait on a single load. Prefix invalidation scans the live key set.
 */
package kd.fi.bcm.common.cache;

import com.google.common.cache.Cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public abstract class AbstractCache implements ICache {
    private final Cache<String, Object> _cache;

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(AbstractCache.class);

    public AbstractCache(Cache<String, Object> cache) {
        Objects.requireNonNull(cache);
        _cache = cache;
    }

    @Override
    public <T> T getOrLoad(String key, GlobalCacheServiceHelper.ILoader<T> loader) {
        try {
            // Only ExecutionException is logged and rethrown here; unchecked loader failures
            // arrive as Guava's UncheckedExecutionException and pass through. A null result from
            // the loader makes Guava throw rather than store it.
            return (T) _cache.get(key, loader::load);
        } catch (ExecutionException e) {
            log.error(e);
            throw new RuntimeException(String.format("getOrLoad key[%s] fail!", key), e);
        }
    }

    @Override
    public void invalidateStartsWithKey(String key) {
        // Matching keys are gathered first and removed in one call afterwards, not during the
        // scan. With prefix "m1", "m1a" and "m1|x" go but "xm1" stays.
        List<String> cacheKeylst = new ArrayList<>();
        _cache.asMap().keySet().forEach(cacheKey -> {
            if (cacheKey.startsWith(key)) {
                cacheKeylst.add(cacheKey);
            }
        });
        _cache.invalidateAll(cacheKeylst);
    }

    @Override
    public void invalidateByKey(String key) {
        _cache.invalidate(key);
    }

    @Override
    public void invalidateAll() {
        _cache.invalidateAll();
    }

    @Override
    public <T> T getIfPresent(String key) {
        return (T) _cache.getIfPresent(key);
    }

    @Override
    public void replaceCache(String key, Object value) {
        _cache.put(key, value);
    }

    @Override
    public void put(String key, Object value) {
        _cache.put(key, value);
    }

    @Override
    public void invalidateByKeys(String... keys) {
        _cache.invalidateAll(Arrays.asList(keys));
    }
}
