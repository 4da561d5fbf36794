// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.permission.cache;

public class CacheMrg {
    public static void clearAllCache() {
    }

    public static void clearHasEnableOldAdmin() {
    }
}
