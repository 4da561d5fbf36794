/*
 * Static helpers for null-aware string tests, decimal-number recognition and literal, non-regex
 * replacement of a first occurrence.
 */
package kd.fi.bcm.spread.common.util;

import java.math.BigDecimal;

/**
 * 字符串工具
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * null 或空串
     */
    public static boolean isEmptyString(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * 两个字符串相等（均为 null 也视为相等）
     */
    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    /**
     * 能否按十进制数解析，例如 "12"、"-3.5"
     */
    public static boolean checkNumber(String str) {
        if (isEmptyString(str)) {
            return false;
        }
        try {
            // The BigDecimal constructor accepts signs and exponents such as "+1.5E3" but rejects
            // blanks, so " 12" reports false.
            new BigDecimal(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 把第一次出现的 token 按字面替换为 replacement
     */
    public static String replaceFirst(String text, String token, String replacement) {
        // Uses plain indexOf, so regex characters in token are literal, unlike
        // String.replaceFirst: ("a.b.c", ".", "-") gives "a-b.c". An empty token matches at index
        // 0, so replacement is prepended.
        int index = text.indexOf(token);
        if (index < 0) {
            return text;
        }
        return text.substring(0, index) + replacement + text.substring(index + token.length());
    }
}
