// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    String get(String key);
    void put(String key, String value);
    void put(String key, String value, int timeoutSeconds);
    boolean contains(String key);
    void remove(String key);
}
