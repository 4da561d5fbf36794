// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache implements IAppCache {
    private static final Map<String, AppCache> REGIONS = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    /** Drops every region (the launcher does so when it loads a fresh database from a data file). */
    public static void clearAll() {
        REGIONS.clear();
    }

    public static IAppCache get(String region) {
        return REGIONS.computeIfAbsent(CacheKeyUtil.getAcctId() + "|" + region, k -> new AppCache());
    }

    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * The timeout is ignored in this stub, so the value stays until it is removed or replaced. The
     * host cache lets the entry expire once the timeout has passed.
     */
    public void put(String key, Object value, int timeout) {
        put(key, value);
    }

    public <T> T get(String key, Class<T> type) {
        // values are kept as the host keeps them, as text: asked for text, a value put as another type answers its text
        // (a map reads back as a fresh LinkedHashMap of its entries in order, as the host reads its text back)
        Object v = values.get(key);
        if (v instanceof Map && type.isAssignableFrom(java.util.LinkedHashMap.class)) {
            return type.cast(new java.util.LinkedHashMap<>((Map<?, ?>) v));
        }
        return type == String.class && v != null && !(v instanceof String) ? type.cast(String.valueOf(v)) : type.cast(v);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void clear() {
        values.clear();
    }
}
