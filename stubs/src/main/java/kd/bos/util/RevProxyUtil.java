// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.util;

public class RevProxyUtil {
    public static String addSlash(String url) { return url == null || url.endsWith("/") ? url : url + "/"; }
}
