/*
 * Turns loosely typed cell values into Date objects for date logic.
 */
package kd.fi.bcm.spread.common.util;

import java.util.Calendar;
import java.util.Date;

import kd.fi.bcm.spread.common.variant.Util;
import kd.fi.bcm.spread.common.variant.Variant;

/**
 * 类型转换
 */
public class TypeConversionUtils {

    private TypeConversionUtils() {
    }

    /**
     * 转为日期：Variant 取其值；日历取时间；数值视为毫秒；文本按日期解析；其他返回 null
     */
    public static Date objToDate(Object obj) {
        if (obj instanceof Variant) {
            // Only one level is unwrapped: a Variant whose value is another Variant falls through
            // to null.
            obj = ((Variant) obj).getValue();
        }
        if (obj instanceof Date) {
            return (Date) obj;
        } else if (obj instanceof Calendar) {
            return ((Calendar) obj).getTime();
        } else if (obj instanceof Number) {
            // The fraction is dropped, so 1.9 becomes 1 ms after the epoch.
            return new Date(((Number) obj).longValue());
        } else if (obj instanceof String) {
            return Util.stringToDate((String) obj);
        }
        return null;
    }
}
