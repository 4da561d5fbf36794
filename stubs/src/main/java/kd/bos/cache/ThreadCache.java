// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {
    private static final ThreadLocal<Map<Object, Object>> MAP = ThreadLocal.withInitial(HashMap::new);

    public static Object get(Object key) { return MAP.get().get(key); }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, CacheLoader<T> loader) {
        Map<Object, Object> m = MAP.get();
        if (m.containsKey(key)) return (T) m.get(key);
        T v = loader.load();
        m.put(key, v);
        return v;
    }

    public static void put(Object key, Object value) { MAP.get().put(key, value); }
    public static boolean exists(Object key) { return MAP.get().containsKey(key); }
    public static void remove(Object key) { MAP.get().remove(key); }
    /** Ends the request: its entries are dropped. */
    public static void clear() { MAP.get().clear(); }
}
