/*
 * Converts loosely typed values into String, Date, BigDecimal and int. Null passes through as
 * null, except in objToInt, which gives 0.
 */
package kd.fi.bcm.business.sql.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TypeConversionUtils {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    public static String objToString(Object obj) {
        return obj == null ? null : obj.toString();
    }

    public static Date objToDate(Object obj) {
        if (obj == null || obj instanceof Date) {
            return (Date) obj;
        }
        if (obj instanceof Number) {
            return new Date(((Number) obj).longValue());
        }
        String text = obj.toString().trim();
        // Patterns with a time come first because parse reads from the start and ignores leftover
        // text, so a date-only pattern would drop the time. A new formatter is made for each
        // attempt because SimpleDateFormat is not thread-safe.
        for (String pattern : DATE_PATTERNS) {
            try {
                return new SimpleDateFormat(pattern).parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + text);
    }

    public static BigDecimal objToBigDecimal(Object obj) {
        if (obj == null || obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        String text = obj.toString().trim();
        // Blank text gives null; non-numeric text throws NumberFormatException.
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public static int objToInt(Object obj) {
        if (obj == null) {
            return 0;
        }
        // Fractions are cut toward zero, so 3.9 gives 3. Blank text throws here instead of giving
        // null.
        return obj instanceof Number ? ((Number) obj).intValue() : new BigDecimal(obj.toString().trim()).intValue();
    }
}
