// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.orm.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
    public static boolean isEmpty(Object o) {
        return o == null || o.toString().isEmpty();
    }
}
