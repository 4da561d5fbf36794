/*
 * Calls a static method chosen by class name and method name through commons-lang3 reflection. Any
 * failure, such as an unknown class or method, is rethrown wrapped in a RuntimeException.
 */
package kd.fi.bcm.common.util;

import org.apache.commons.lang3.reflect.MethodUtils;

public class InvokeUtils {

    public static <T> T invokeStaticMethod(String clazzName, String methodName, Object... args) {
        try {
            return (T) MethodUtils.invokeStaticMethod(Class.forName(clazzName), methodName, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
