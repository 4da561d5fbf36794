// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dataentity.utils;

import java.util.Objects;

public class ObjectUtils extends org.apache.commons.lang3.ObjectUtils {
    public static boolean nullSafeEquals(Object a, Object b) {
        return Objects.deepEquals(a, b);
    }
}
