/*
 * A DateFormat that hands formatting to ESDateUtils.formatUTCDateFormat and parsing to
 * ESDateUtils.parseUTCDate, so it can be set wherever a DateFormat is accepted.
 */
package kd.fi.bcm.common.auditlog;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;

/**
 * 日志日期格式：按 ES 要求输出 UTC 的 ISO8601 时间，解析时也接受数字时间戳
 */
public class LocalDateFormat extends DateFormat {

    private static final long serialVersionUID = 1L;

    public LocalDateFormat() {
        // DateFormat expects calendar and numberFormat to be set, but the two overrides below
        // never use them.
        calendar = Calendar.getInstance();
        numberFormat = NumberFormat.getInstance();
    }

    @Override
    public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
        return toAppendTo.append(ESDateUtils.formatUTCDateFormat(date));
    }

    @Override
    public Date parse(String source, ParsePosition pos) {
        // Parsing starts at the given index and surrounding blanks are trimmed.
        String text = source.substring(pos.getIndex()).trim();
        Date date = ESDateUtils.parseUTCDate(text);
        // The index is moved to the end of the text, so DateFormat.parse(String) treats any
        // non-empty text as fully consumed.
        pos.setIndex(source.length());
        return date;
    }
}
