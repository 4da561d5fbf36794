// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.cache;

@FunctionalInterface
public interface CacheLoader<T> {
    T load();
}
