/*
 * Checks whether text holds at least one character of the pattern's range; null gives false.
 */
package kd.fi.bcm.computing.util;

import java.util.regex.Pattern;

public class ExpCommonValidateUtil {

    private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");

    public static boolean isContainChinese(String text) {
        return text != null && CHINESE.matcher(text).find();
    }
}
