// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.cache;

public interface IAppCache {
    void put(String key, Object value);

    void put(String key, Object value, int timeout);

    <T> T get(String key, Class<T> type);

    void remove(String key);

    void clear();
}
