/*
 * Character tests by Unicode range: punctuation is judged by the character's Unicode block, and
 * Chinese text by the basic CJK ideograph range.
 */
package kd.fi.bcm.common.util;

/**
 * 中文字符判断
 */
public class ChineseUtil {

    private ChineseUtil() {
    }

    /**
     * 是否中文（全角）标点，如 ，。；“”（）
     */
    public static boolean isChinesePunctuation(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        // The test covers whole blocks, so every character in them counts, including fullwidth
        // letters and digits and general punctuation such as the em dash.
        return ub == Character.UnicodeBlock.GENERAL_PUNCTUATION || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS
                || ub == Character.UnicodeBlock.VERTICAL_FORMS;
    }

    /**
     * 是否含有汉字（\u4e00-\u9fa5）
     */
    public static boolean hasChinese(String str) {
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                // Only the basic range counts; ideographs in extension blocks or surrogate pairs
                // are not detected.
                if (c >= '\u4e00' && c <= '\u9fa5') {
                    return true;
                }
            }
        }
        return false;
    }
}
