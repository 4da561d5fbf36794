// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.login.utils;

public class StringUtils {
    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
    public static boolean isNotEmpty(String s) { return !isEmpty(s); }
}
