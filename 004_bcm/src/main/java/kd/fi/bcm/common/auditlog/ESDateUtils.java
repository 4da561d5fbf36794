/*
 * Converts between java.util.Date and the UTC ISO 8601 text Elasticsearch stores; for example,
 * epoch 0 becomes 1970-01-01T00:00:00.000Z. Formatting builds immutable java.time objects on each
 * call, while parsing goes through one shared SimpleDateFormat guarded by a lock on itself.
 */
package kd.fi.bcm.common.auditlog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * ES中时间相关的工具类
 *
 */
public class ESDateUtils {
    /**
     * SimpleDateFormat is not thread-safe; this shared instance is used only by parseUTCDate, under
     * a lock on it.
     */
    private static final SimpleDateFormat ES_DATE_FORMAT;
    private static final String TIME_FORMAT_ISO8601 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    static {
        ES_DATE_FORMAT = new SimpleDateFormat(TIME_FORMAT_ISO8601);
        ES_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * 按照ES要求的格式{@code yyyy-MM-dd'T'HH:mm:ss.SSS'Z'}将{@link Date}转化为String
     * @param date 日期{@link Date}实例
     * @return ES中存储的日期格式
     */
    public static String formatUTCDateFormat(Date date) {
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.of("UTC"))
            .format(DateTimeFormatter.ofPattern(TIME_FORMAT_ISO8601));
    }

    /**
     * Same UTC conversion with a caller-supplied pattern; with yyyy-MM, epoch 0 yields 1970-01.
     */
    public static String formatUTCDateFormat(Date date, String datePattern){
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.of("UTC"))
                .format(DateTimeFormatter.ofPattern(datePattern));
    }

    /**
     * 将ES中的date类型数据，转化为BOS中的使用的{@link Date}类型
     * 支持ISO8601时间类型，例：{@code 2020-12-25T08:08:06.831Z}，以及数字时间戳
     * @param date ES时间字符串
     * @return {@link Date}类型时间
     */
    public static Date parseUTCDate(String date) {
        if (StringUtils.isEmpty(date)) {
            throw new IllegalArgumentException("param date is empty");
        }
        try {
            // An all-digit string is read as epoch milliseconds; the empty string also matches
            // this pattern but is already rejected above.
            Pattern pattern = Pattern.compile("[0-9]*");
            synchronized (ES_DATE_FORMAT) {
                if(pattern.matcher(date).matches()) {
                    //时间戳转date
                    long stampTime = Long.parseLong(date);
                    // The timestamp is formatted and then parsed again so both input forms share
                    // one path, e.g. 0 becomes 1970-01-01T00:00:00.000Z and then Date(0). A digit
                    // string too long for a long makes parseLong throw NumberFormatException,
                    // which is not a ParseException and so propagates unwrapped.
                    date = ES_DATE_FORMAT.format(stampTime);
                }
                return ES_DATE_FORMAT.parse(date);
            }
        } catch (ParseException e) {
            throw new KDBizException("string:" + date + " can not be parsed to date");
        }
    }
}
