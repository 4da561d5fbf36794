/*
 * Converts between Date values and several text forms (plain date and date-time patterns, UTC
 * timestamps and the spreadsheet OADate form) and compares dates by calendar day. Every formatter
 * is created inside the call that uses it, so no SimpleDateFormat instance is shared between
 * threads. The OADate conversions, truncation and day arithmetic all work in the JVM default time
 * zone, so their results follow the server's zone.
 */
package kd.fi.bcm.spread.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 日期工具；OADate 为表格控件的日期文本 "/OADate(天数)/"，天数自 1899-12-30 起算（本地时间）
 */
public class DateTimeUtils {

    private static final String DATE = "yyyy-MM-dd";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String UTC = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final LocalDateTime OA_BASE = LocalDateTime.of(1899, 12, 30, 0, 0);
    private static final long MILLIS_OF_DAY = 86400000L;

    private DateTimeUtils() {
    }

    /**
     * Uses a new SimpleDateFormat on each call, which formats in the default time zone.
     */
    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String formatDate(Date date) {
        return format(date, DATE);
    }

    /**
     * 严格解析：不存在的日期（如 2021-02-29）抛出 ParseException
     */
    public static Date parseDate(String str, String pattern) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // Non-lenient mode rejects out-of-range fields instead of rolling them over; a lenient
        // parser would turn 2021-02-30 into 2021-03-02.
        sdf.setLenient(false);
        return sdf.parse(str);
    }

    /**
     * 长于 10 位按 yyyy-MM-dd HH:mm:ss，否则按 yyyy-MM-dd
     */
    public static Date parseDate(String str) throws ParseException {
        // The length is measured on the trimmed text, but the untrimmed text is parsed. For
        // example, "2021-03-01 08:00:00" (19 chars) uses the date-time pattern and "2021-03-01"
        // (10 chars) uses the date pattern.
        return parseDate(str, str != null && str.trim().length() > 10 ? DATE_TIME : DATE);
    }

    /**
     * 按 yyyy-MM-dd 解析，其后的时间部分忽略
     */
    public static Date parseStrDate(String str) throws ParseException {
        return parseDate(str, DATE);
    }

    public static Date parseStrDate2(String str) throws ParseException {
        return parseDate(str, "yyyy/MM/dd");
    }

    public static Date parseStrDate3(String str) throws ParseException {
        // Expects eight digits with no separators, such as "20210301"; strict mode still rejects
        // "20210230".
        return parseDate(str, "yyyyMMdd");
    }

    /**
     * UTC 时间文本（如 2020-12-25T08:08:06.831Z）转为本地的 yyyy-MM-dd HH:mm:ss
     */
    public static String parseUTC(String utc) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(UTC);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The text is read as UTC, then format() writes it in the default zone and drops the
        // milliseconds: in a UTC+8 zone, 2020-12-25T08:08:06.831Z becomes 2020-12-25 16:08:06.
        return format(sdf.parse(utc), DATE_TIME);
    }

    /**
     * OADate 文本转为 UTC 时间文本；不是 OADate 时原样返回
     */
    public static String formatDateToUTC(String oaDate) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(UTC);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.format(parseOADate(oaDate));
        } catch (ParseException e) {
            // parseOADate throws ParseException for null or non-OADate text, so such input, null
            // included, is returned as given.
            return oaDate;
        }
    }

    public static Date parseOADate(String oaDate) throws ParseException {
        int start = oaDate == null ? -1 : oaDate.indexOf("OADate(");
        // Looks for "OADate(" and the first ')' after it; the text around them, such as the
        // slashes, is not checked. If either is missing, the result is a ParseException at offset
        // 0.
        int end = start < 0 ? -1 : oaDate.indexOf(')', start);
        if (end < 0) {
            throw new ParseException("not an OADate: " + oaDate, 0);
        }
        try {
            // Offset 7 skips "OADate(". A fractional day count is rounded to whole milliseconds:
            // "/OADate(1.5)/" gives 1.5 × 86400000 = 129600000 ms after the base, i.e. 1899-12-31
            // 12:00 local time.
            double days = Double.parseDouble(oaDate.substring(start + 7, end));
            LocalDateTime time = OA_BASE.plus(Duration.ofMillis(Math.round(days * MILLIS_OF_DAY)));
            return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
        } catch (NumberFormatException e) {
            // Text that is not a number, such as "/OADate(x)/", is reported at the index of
            // "OADate(".
            throw new ParseException("not an OADate: " + oaDate, start);
        }
    }

    public static String convertToOADate(Date date) {
        LocalDateTime time = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        // Inverse of parseOADate: the local time's distance from the base in milliseconds is
        // divided by a day's milliseconds to 10 places, rounding half up, and trailing zeros are
        // dropped. So 1899-12-31 12:00 gives 1.5000000000, written as "/OADate(1.5)/", and a whole
        // count gives e.g. "/OADate(2)/". Times before the base come out negative.
        BigDecimal days = BigDecimal.valueOf(Duration.between(OA_BASE, time).toMillis())
                .divide(BigDecimal.valueOf(MILLIS_OF_DAY), 10, BigDecimal.ROUND_HALF_UP);
        return "/OADate(" + days.stripTrailingZeros().toPlainString() + ")/";
    }

    /**
     * 去掉时分秒；null 返回 null
     */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        // Calendar.getInstance() uses the default zone, so the result is local midnight.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static int getYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    /**
     * 日期加减天数
     */
    public static Date getDayAround(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // add() carries across month and year ends and keeps the time of day: 2021-02-28 10:00
        // plus 1 day is 2021-03-01 10:00, and a negative count goes back.
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    public static Date getDayBefore(Date date) {
        return getDayAround(date, -1);
    }

    /**
     * 按日比较（忽略时分秒）：date 是否在 other 之后
     */
    public static boolean dayAfter(Date date, Date other) {
        // Both sides are cut to local midnight first, so 2021-03-01 23:59 and 2021-03-01 00:01 are
        // neither after nor before each other, and dayEquals holds for them.
        return truncateDate(date).after(truncateDate(other));
    }

    public static boolean dayBefore(Date date, Date other) {
        return truncateDate(date).before(truncateDate(other));
    }

    public static boolean dayEquals(Date date, Date other) {
        return truncateDate(date).equals(truncateDate(other));
    }
}
