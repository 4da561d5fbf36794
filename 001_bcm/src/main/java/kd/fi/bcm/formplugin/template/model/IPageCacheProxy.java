/*
 * Wraps a page cache so that a request's writes and removals stay in memory until pushCache sends
 * them to the real cache. Code reads and writes through the object from getProxy; the original is
 * touched only by reads that miss memory and by pushCache. Nothing reaches the real cache until
 * pushCache runs.
 */
package kd.fi.bcm.formplugin.template.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IPageCache;

/**
 * Page cache proxy: writes are kept in memory and pushed to the page cache at once, reads look in
 * memory first. Gets and puts are counted for the monitor log.
 */
public interface IPageCacheProxy {

    class PageCacheProxy {
        private final IPageCache original;
        private final Map<String, String> changed = new HashMap<>(16);
        private final Set<String> removed = new HashSet<>(16);
        private int gets;
        private int puts;
        private final IPageCache proxy = new IPageCache() {
            @Override
            public String getPageId() {
                return original.getPageId();
            }

            @Override
            public void put(String key, String value) {
                puts++;
                // A put after a remove revives the key, so a key is never both pending and
                // removed.
                removed.remove(key);
                changed.put(key, value);
            }

            @Override
            public void put(Map<String, String> map) {
                map.forEach(this::put);
            }

            @Override
            public String get(String key) {
                gets++;
                // A pending removal hides the original's value before pushCache runs.
                if (removed.contains(key)) {
                    return null;
                }
                return changed.containsKey(key) ? changed.get(key) : original.get(key);
            }

            @Override
            public void remove(String key) {
                changed.remove(key);
                removed.add(key);
            }
        };

        public PageCacheProxy(IPageCache original) {
            this.original = original;
        }

        public IPageCache getProxy() {
            return proxy;
        }

        public IPageCache getOriginalPageCache() {
            return original;
        }

        public void pushCache() {
            // Removals go first, then the pending puts in one batch; since put and remove each
            // clear the other set, the two never share a key.
            removed.forEach(original::remove);
            if (!changed.isEmpty()) {
                // Copied because the changed map is cleared right after.
                original.put(new HashMap<>(changed));
            }
            removed.clear();
            changed.clear();
        }

        public String toJsonMonitor() {
            // "pending" counts only puts not yet pushed; the get and put totals are never reset,
            // not even by pushCache.
            return "{\"get\":" + gets + ",\"put\":" + puts + ",\"pending\":" + changed.size() + "}";
        }
    }
}
