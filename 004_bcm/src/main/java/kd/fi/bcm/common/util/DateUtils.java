/*
 * getCurrentData returns a new Calendar in the default zone on each call. getPresetTime builds a
 * new Date each time in the default time zone, so the instant it returns depends on that zone.
 */
package kd.fi.bcm.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 日期工具
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * 当前时间的日历
     */
    public static Calendar getCurrentData() {
        return Calendar.getInstance();
    }

    /**
     * 预置数据统一使用的固定创建时间：2019-01-01 00:00:00
     */
    public static Date getPresetTime() {
        return new GregorianCalendar(2019, Calendar.JANUARY, 1).getTime();
    }
}
