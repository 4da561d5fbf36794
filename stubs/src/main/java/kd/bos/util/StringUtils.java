// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.util;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class StringUtils {
    public static String getEmpty() { return ""; }
    /** A text of blanks is empty too (the project writes " " for an unused slot and reads it back through isEmpty). */
    public static boolean isEmpty(String s) { return s == null || s.trim().isEmpty(); }
    public static boolean isNotEmpty(String s) { return !isEmpty(s); }
    public static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
    public static boolean isNotBlank(String s) { return !isBlank(s); }
    public static boolean isNull(String s) { return s == null || s.trim().isEmpty() || "null".equalsIgnoreCase(s.trim()); }
    public static boolean isAnyEmpty(String... ss) {
        for (String s : ss) { if (isEmpty(s)) return true; }
        return false;
    }
    public static boolean equals(String a, String b) { return a == null ? b == null : a.equals(b); }
    public static String replace(String s, String from, String to) { return s == null || from == null || from.isEmpty() ? s : s.replace(from, to == null ? "" : to); }
    public static String[] split(String s, boolean trim, char... seps) {
        List<String> out = new ArrayList<>();
        if (s == null) return new String[0];
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : seps.length > 0 ? seps[0] : ',';
            boolean sep = i == s.length();
            for (char x : seps) sep |= c == x;
            if (!sep) { sb.append(c); continue; }
            out.add(trim ? sb.toString().trim() : sb.toString());
            sb.setLength(0);
        }
        return out.toArray(new String[0]);
    }
    public static String join(Iterable<?> items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (Object o : items) { if (sb.length() > 0) sb.append(sep); sb.append(o); }
        return sb.toString();
    }
    public static String stringToMD5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
