/*
 * String helpers that turn null into a usable value: trim gives an empty string and getStringValue
 * gives a default chosen by the caller.
 */
package kd.fi.bcm.common.util;

/**
 * 字符串工具
 */
public class BCMStringUtil {

    private BCMStringUtil() {
    }

    /**
     * 去掉首尾空白（含全角空格），null 返回空串
     */
    public static String trim(String str) {
        if (str == null) {
            return "";
        }
        int start = 0;
        int end = str.length();
        while (start < end && isBlankChar(str.charAt(start))) {
            start++;
        }
        // end > start stops the second scan where the first one stopped, so text made only of
        // blanks yields an empty string. Character.isSpaceChar adds the no-break spaces that
        // isWhitespace leaves out.
        while (end > start && isBlankChar(str.charAt(end - 1))) {
            end--;
        }
        return str.substring(start, end);
    }

    private static boolean isBlankChar(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * 对象转字符串，null 时返回默认值
     */
    public static String getStringValue(Object obj, String defaultValue) {
        return obj == null ? defaultValue : obj.toString();
    }
}
