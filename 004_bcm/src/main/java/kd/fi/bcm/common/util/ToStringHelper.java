/*
 * Renders objects with Apache Commons ReflectionToStringBuilder, one level deep or recursively.
 * Null, arrays, text, numbers, booleans, collections, maps and enums are not reflected on; they go
 * to a plain rendering instead.
 */
package kd.fi.bcm.common.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.builder.RecursiveToStringStyle;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 通过反射输出对象的字段
 */
public class ToStringHelper {

    private ToStringHelper() {
    }

    /**
     * 输出对象自身的字段，字段值使用其 toString
     */
    public static String reflectionToString(Object obj) {
        return isPlain(obj) ? plain(obj) : ReflectionToStringBuilder.toString(obj, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /**
     * 递归输出对象及其引用对象的字段
     */
    public static String deepToString(Object obj) {
        return isPlain(obj) ? plain(obj) : ReflectionToStringBuilder.toString(obj, new RecursiveToStringStyle());
    }

    private static boolean isPlain(Object obj) {
        return obj == null || obj.getClass().isArray() || obj instanceof CharSequence || obj instanceof Number
                || obj instanceof Boolean || obj instanceof Collection || obj instanceof Map || obj instanceof Enum;
    }

    private static String plain(Object obj) {
        if (obj != null && obj.getClass().isArray()) {
            // Wrapping the array in an Object[] lets Arrays.deepToString handle primitive arrays,
            // and the regex strips the wrapper's outer brackets. For example, int[] {1, 2} becomes
            // [[1, 2]] and then [1, 2].
            return Arrays.deepToString(new Object[] { obj }).replaceAll("^\\[|\\]$", "");
        }
        return String.valueOf(obj);
    }
}
