// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.list.query;

public class PageRowCacheUtils {
    public static void clearPageRowcache(String pageId) {
    }
}
