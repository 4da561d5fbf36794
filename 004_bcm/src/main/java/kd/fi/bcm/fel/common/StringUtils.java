package kd.fi.bcm.fel.common;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Fel 字符串工具，另加空白判断、包含判断与 MD5 摘要
 */
public class StringUtils extends com.greenpineyu.fel.common.StringUtils {

    public static boolean isBlank(CharSequence cs) {
        if (cs != null) {
            for (int i = 0; i < cs.length(); i++) {
                if (!Character.isWhitespace(cs.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean contains(String str, String searchStr) {
        return str != null && searchStr != null && str.contains(searchStr);
    }

    /**
     * 文本(UTF-8)的 MD5 摘要，32 位小写十六进制
     */
    public static String stringToMD5(String str) {
        return DigestUtils.md5Hex(str);
    }
}
