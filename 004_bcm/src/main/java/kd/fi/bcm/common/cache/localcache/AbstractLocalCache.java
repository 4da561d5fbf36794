/*
 * Puts a per-thread LRU of up to 50 entries in front of a LocalMemoryCache, and reads check that
 * LRU first. Freshness across holders of the same key is tracked with SyncCacheUtil timestamps.
 * Loads and puts stamp a local time, while replace and invalidate calls stamp an app-level time.
 * getOrLoad reloads whenever the local stamp is older than the app stamp. The cacheKey set records
 * the keys stored through this instance so that prefix invalidation can find them, and it is
 * changed only under the lock.
 */
package kd.fi.bcm.common.cache.localcache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.ThreadCache;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.ICache;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public abstract class AbstractLocalCache implements ICache {
    /**
     * Backing store supplied by the subclass; it also holds the per-key load-time map that
     * SyncCacheUtil keeps under TIMEKEY.
     */
    private final LocalMemoryCache cache;
    /**
     * Plain HashSet used by isExist and invalidateStartsWithKey; writes to it go through
     * lockOperation.
     */
    private Set<String> cacheKey = new HashSet<>();
    private ReentrantLock lock = new ReentrantLock();
    protected static WatchLogger log=BcmLogFactory.getWatchLogInstance(true,AbstractLocalCache.class);

    protected AbstractLocalCache(LocalMemoryCache cache) {
        this.cache = cache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getOrLoad(String key, GlobalCacheServiceHelper.ILoader<T> loader) {
        LRU lrucache=this.getLocalLRUCache();
        // An LRU hit returns at once without the staleness check, so this thread can keep seeing
        // an older value until its LRU drops or clears the key.
        if(lrucache.containsKey(key))
            return (T)lrucache.get(key);
        T value = (T) cache.get(key);
        // Reload when the entry is missing or when the app stamp is newer than the local one; for
        // example, a local stamp of 1000 against an app stamp of 1500 triggers a load.
        if (value == null || checkNotLatest(key)) {
            log.startWatch();
            value = loader.load();
            cache.put(key, value);
            // The local stamp is taken after the put, so the next checkNotLatest compares against
            // this load.
            SyncCacheUtil.updateLoaclCacheTime(cache,key);
            log.infoEnd(String.format("load key:%s data",key));
        }
        this.lockOperation(() -> {cacheKey.add(key);});
        lrucache.put(key, value);
        return value;
    }

    /**
     * A missing stamp reads as 0, so a key with no app stamp is never stale, and a key with an app
     * stamp but no local stamp always is.
     */
    public boolean checkNotLatest(String key) {
        return SyncCacheUtil.getTimeFromLoaclCache(cache, key) < SyncCacheUtil.getTimeFromAppCache(key);
    }

    /**
     * True only if this instance recorded the key and the store still holds it, so an entry the
     * store evicted counts as absent.
     */
    protected boolean isExist(String key) {
        return cacheKey.contains(key) && cache.contains(key);
    }

    @Override
    public <T> T getIfPresent(String key) {
        // Reads the store directly, skipping both the thread LRU and the staleness check.
        return (T) cache.get(key);

    }

    @Override
    public void replaceCache(String key, Object v) {
        cache.remove(new String[] {key});
        cache.put(key, v);
        this.lockOperation(() -> {cacheKey.add(key);});
        this.getLocalLRUCache().put(key, v);
        // The app stamp is set before the local one, which leaves local >= app, so this store does
        // not see its own new value as stale while other holders of the key reload.
        SyncCacheUtil.updateAppCacheTime(key);
        SyncCacheUtil.updateLoaclCacheTime(cache,key);
    }

    @Override
    public void invalidateStartsWithKey(String key) {
        this.lockOperation(() -> {
            List<String> removeKeys = new ArrayList<>();
            // The exact prefix itself is always removed, even when no recorded key starts with it.
            removeKeys.add(key);
            cacheKey.forEach(k -> {
                if (k.startsWith(key)) {
                    removeKeys.add(k);
                    // Each matching key gets a new app timestamp so other nodes reload it; the
                    // calling thread's LRU is cleared of the prefix below.
                    SyncCacheUtil.updateAppCacheTime(k);
                }
            });
            if (!removeKeys.isEmpty()) {
                cache.remove(removeKeys.toArray(new String[0]));
                cacheKey.removeAll(removeKeys);
            }
            // Other threads' LRUs still hold matching entries until they evict them or are
            // cleared.
            this.getLocalLRUCache().keySet().removeIf(k -> k.startsWith(key));
        });
    }

    @Override
    public void invalidateByKey(String key) {
        this.lockOperation(() -> {cacheKey.remove(key);});
        cache.remove(new String[] {key});
        SyncCacheUtil.updateAppCacheTime(key);
        this.getLocalLRUCache().remove(key);
    }

    @Override
    public void invalidateAll() {
        // No timestamps are touched; clearing the store also drops the local time map, so any key
        // with an app stamp reads as stale afterwards.
        this.lockOperation(() -> {cacheKey.clear();});
        cache.clear();
        this.getLocalLRUCache().clear();
    }

    @Override
    public void put(String key, Object v) {
        // Only the local time is stamped, so other holders get no signal; replaceCache is the
        // variant that also stamps the app time.
        cache.put(key, v);
        SyncCacheUtil.updateLoaclCacheTime(cache,key);
        this.lockOperation(() -> {cacheKey.add(key);});
        this.getLocalLRUCache().put(key, v);
    }

    @Override
    public void invalidateByKeys(String... keys) {
        cache.remove(keys);
        this.lockOperation(() -> {cacheKey.removeAll(Arrays.asList(keys));});
        for (String key : keys) {
            this.getLocalLRUCache().remove(key);
            SyncCacheUtil.updateAppCacheTime(key);
        }
    }

    private void lockOperation(IOperation opt) {
        try {
            lock.lock();
            opt.operateEvent();
        } finally {
            lock.unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private LRU getLocalLRUCache() {
        // One LRU per thread and per cache instance, kept in a per-thread map under a single
        // ThreadCache key.
        Map<AbstractLocalCache, LRU> lrus = (Map<AbstractLocalCache, LRU>)(Object)ThreadCache.get("local-cache",
                () -> new IdentityHashMap<AbstractLocalCache, LRU>());
        // IdentityHashMap keys on the object itself, so two cache instances never share an LRU.
        return lrus.computeIfAbsent(this, k -> new LRU());
    }

    /**
     * Access-ordered map (third constructor argument true): get moves an entry to the tail, and
     * removeEldestEntry drops the least recently used entry once the size passes 50, so the 51st
     * distinct put evicts one.
     */
    private static class LRU extends LinkedHashMap<String, Object> {
        private static final long serialVersionUID = 1L;

        protected LRU() {
            super(/* capacity */16, /* loadFactor */0.75f, true);
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
            return this.size() > 50;
        }
    }

    private interface IOperation {
        void operateEvent();
    }
    
}
