// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dataentity.resource.cache;

public class CacheKeyUtil {
    public static String getAcctId() {
        return "default";
    }
}
