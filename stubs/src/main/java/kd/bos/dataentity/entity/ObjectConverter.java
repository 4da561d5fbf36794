// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ObjectConverter {
    public static Object convert(Object value, Class<?> type, boolean nullAsDefault) {
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        if (value instanceof String && ((String) value).trim().isEmpty() && type != String.class) {
            return null;
        }
        if (type == String.class) {
            return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : String.valueOf(value);
        }
        if (value instanceof DynamicObject && type != DynamicObject.class) {
            return convert(((DynamicObject) value).getPkValue(), type, nullAsDefault);
        }
        if (type == Long.class || type == long.class) {
            return value instanceof Number ? ((Number) value).longValue() : value instanceof Date ? ((Date) value).getTime() : new BigDecimal(value.toString().trim()).longValue();
        }
        if (type == Integer.class || type == int.class) {
            return value instanceof Number ? ((Number) value).intValue() : value instanceof Boolean ? ((Boolean) value ? 1 : 0) : new BigDecimal(value.toString().trim()).intValue();
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(value.toString().trim());
        }
        if (type == Double.class || type == double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
        }
        if (type == Boolean.class || type == boolean.class) {
            String s = value.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (Date.class.isAssignableFrom(type)) {
            Date d = value instanceof Number ? new Date(((Number) value).longValue()) : parseDate(value.toString().trim());
            return d != null && type == Timestamp.class ? new Timestamp(d.getTime()) : d;
        }
        return value;
    }

    private static Date parseDate(String s) {
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd"}) {
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
