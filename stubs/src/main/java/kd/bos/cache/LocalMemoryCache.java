// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.cache;

public interface LocalMemoryCache {
    Object get(String key);
    void put(String key, Object value);
    boolean contains(String key);
    void remove(String... keys);
    void clear();
}
