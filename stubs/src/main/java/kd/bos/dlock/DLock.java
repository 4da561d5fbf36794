// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Locks are kept in one static map inside this JVM, so unlike the platform's distributed lock, a
 * key held here blocks no other process or server.
 */
public class DLock implements AutoCloseable {
    private static final Map<String, DLock> HELD = new ConcurrentHashMap<>();
    private final String key;
    private final DLockInfo info;

    private DLock(String key, String description) { this.key = key; this.info = new DLockInfo(key, description); }

    public static DLock create(String key) { return new DLock(key, ""); }
    public static DLock create(String key, String description) { return new DLock(key, description); }
    public static DLockInfo getLockInfo(String key) { DLock l = HELD.get(key); return l == null ? null : l.info; }
    public static void forceUnlock(String... keys) { for (String k : keys) HELD.remove(k); }
    public static void forceClear(String key) { HELD.remove(key); }

    public DLock fastMode() { return this; }
    public boolean tryLock() { return HELD.putIfAbsent(key, this) == null || HELD.get(key) == this; }

    public boolean tryLock(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!tryLock()) {
            if (System.currentTimeMillis() >= end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    public void lock() { tryLock(Long.MAX_VALUE / 2); }
    public void unlock() { HELD.remove(key, this); }
    public void close() { unlock(); }
}
