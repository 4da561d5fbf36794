/*
 * Extends Fel's StringUtils with an isBlank and a contains that accept null, and with the MD5 hex
 * digest that Encrypt_Five uses.
 */
package kd.fi.bcm.fel.common;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Fel 字符串工具，另加空白判断、包含判断与 MD5 摘要
 */
public class StringUtils extends com.greenpineyu.fel.common.StringUtils {

    public static boolean isBlank(CharSequence cs) {
        // Null and empty text count as blank. Only Character.isWhitespace is checked, so a
        // no-break space makes text non-blank.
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
        // Returns false whenever either argument is null, so contains(null, null) is false.
        return str != null && searchStr != null && str.contains(searchStr);
    }

    /**
     * 文本(UTF-8)的 MD5 摘要，32 位小写十六进制
     */
    public static String stringToMD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            // BigInteger with signum 1 reads the digest as a positive number, and %032x restores
            // the leading zeros BigInteger would drop, so the result always has 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
