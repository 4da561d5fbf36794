/*
 * Static helpers behind the Variant value type: they convert text to numbers, booleans and dates,
 * and run typed arithmetic and bitwise operators that store their result in a Variant the caller
 * passes in. Number parsing first tries a plain BigDecimal, then retries after removing a trailing
 * percent sign and thousands commas. Date parsing works through a cascade of DateFormat instances
 * over a fixed locale list and style list. That cascade is split into a quick pass over the first
 * four locales (type 0) and a pass over the remaining locales (type 2), and it also has
 * pattern-built and weekday-stripping variants. Integer add, subtract and multiply switch to a
 * wider result type when the result leaves the operand type's range.
 */
package kd.fi.bcm.spread.common.variant;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.spread.common.util.StringUtil;

public final class Util {

    public static final int MAX_PRECISION = 15;

    public static final int MAX_DATE_PRECISION = 7;

    public static final TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("GMT");

    public static final BigInteger TEN = BigInteger.valueOf(10);

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86400000.
     */
    public static final BigDecimal MINI_SECS_OF_DAY = BigDecimal.valueOf(86400000);

    /**
     * Integer forms of false and true that booleanToInt returns.
     */
    private static final int FALSE = 0, TRUE = 1;

    static int booleanToInt(boolean val) {
        if (val) {
            return Util.TRUE;
        }
        return Util.FALSE;
    }

    static char booleanToChar(boolean val) {
        if (val) {
            return 'T';
        }
        return 'F';
    }

    static String booleanToString(boolean val) {
        if (val) {
            return "true";
        }
        return "false";
    }

    /**
     * Returns a BigDecimal in every successful path. If the plain parse fails, a second parse runs
     * on the text after a trailing percent sign and correctly placed thousands commas are removed.
     */
    public static Number stringToNumber(String text) throws SyntaxErrorException {

        Number ret = null;

        try {
            // Text that StringUtil.isEmptyString reports as empty becomes zero instead of a parse
            // error.
            if (StringUtil.isEmptyString(text)) {
                ret = new BigDecimal(0);
            } else {
                // Handles plain forms such as "-1.5" or "1E3". Commas or a percent sign make it
                // throw, and the catch block handles those.
                ret = new BigDecimal(text);
            }
        } catch (NumberFormatException e) {
            boolean percent = false;
            int length = text.length();
            // Only a trailing percent sign is stripped, and only when something precedes it, so a
            // lone "%" is left as it is and fails to parse later.
            if ((length > 1) && (text.charAt(length - 1) == '%')) {
                percent = true;
                text = text.substring(0, text.length() - 1);
            }

            int dotIndex = text.indexOf('.');
            StringBuilder sb = new StringBuilder(text.length());

            // The fraction, from the end back to and including the dot, is copied in reverse
            // because sb is built right to left and reversed at the end.
            if (dotIndex >= 0) {
                for (int i = text.length() - 1; i >= dotIndex; --i) {
                    sb.append(text.charAt(i));
                }
            }

            // With no dot, the whole text is treated as the integer part.
            if (dotIndex < 0) {
                dotIndex = text.length();
            }

            // drop thousands separators in the integer part
            int kioIndex = dotIndex - 4;
            // A comma is dropped only where it falls exactly three digits to the left of the
            // previous group. Any other comma is kept, so the second parse fails. For example,
            // "1,234,567.5" has its dot at 9, so commas are expected at 5 and then at 1. Both are
            // dropped, giving "1234567.5".
            for (int i = dotIndex - 1; i >= 0; --i) {
                char c = text.charAt(i);
                // After a dropped comma, the next expected position is four places further left
                // (three digits plus a comma). If a non-comma stands at the expected spot, the
                // expectation only moves three places.
                if (i == kioIndex) {
                    if (c == ',') {
                        kioIndex -= 4;
                        continue;
                    }
                    kioIndex -= 3;
                }
                sb.append(c);
            }

            // Undoes the right-to-left build, so the digits are back in reading order.
            String temp = sb.reverse().toString();
            try {
                BigDecimal bd = new BigDecimal(temp);

                if (percent) {
                    // The percent value is scaled to 16 fraction digits, half up. For example,
                    // "12.5%" becomes 12.5 / 100 = 0.1250000000000000.
                    bd = bd.divide(BigDecimal.valueOf(100), 16, BigDecimal.ROUND_HALF_UP);
                }

                ret = bd;
            } catch (NumberFormatException e2) {
                // The message shows the text with any percent sign already removed. If goError
                // returns, ret stays null and null is returned.
                ExprErr.goError(64L, String.format(ResManager.loadKDString("%s->非数值", "Util_0", "fi-bcm-common", new Object[0]), text));
            }
        }

        if (ret != null) {
            BigDecimal bd = (BigDecimal) ret;
            if (bd.scale() != 0 && text.indexOf('E') == 0 && text.indexOf('e') == 0) {
                ret = bd.setScale(0);
            }
        }

        return ret;
    }

    /**
     * The match is case-insensitive on "true" and "false" only. Any other text goes to
     * ExprErr.goError, and false is returned if that call returns.
     */
    public static boolean stringToBoolean(String val) throws SyntaxErrorException {
        if (val.equalsIgnoreCase("true")) {
            return true;
        }
        if (val.equalsIgnoreCase("false")) {
            return false;
        }
        ExprErr.goError(64L, ResManager.loadKDString("无法转换为Boolean类型", "Util_1", "fi-bcm-common", new Object[0]));
        return false;
    }

    /**
     * Type 0 tries only the first four locales, type 2 tries locales from index 4 to the end, and
     * any other type tries all of them. For each locale, every style is tried, and the first
     * format that parses the text wins. Returns null when none parse.
     */
    private static Date stringToDate(String src, int type) {

        Date ret = null;
        DateFormat df = null;

        int localesMax = 0;
        int localeStart = 0;

        if (type == 0) {
            localesMax = 4;
        } else if (type == 2) {
            localeStart = 4;
            localesMax = Util.locales.length;
        } else {
            localesMax = Util.locales.length;
        }

        for (int i = localeStart; i < localesMax; ++i) {
            for (int j = 0; j < Util.styles.length; ++j) {
                df = DateFormat.getDateInstance(Util.styles[j], Util.locales[i]);
                // Non-lenient parsing rejects out-of-range fields, such as a month of 13, instead
                // of rolling them over.
                df.setLenient(false);
                try {
                    // A ParseException moves on to the next locale and style; the loop does not
                    // stop on a failure.
                    ret = df.parse(src);
                    return ret;
                } catch (Exception e) {
                    ret = null;
                }
            }
        }

        return ret;
    }

    /**
     * Same locale split and style loop as stringToDate, but it uses time-only formats.
     */
    private static Date stringToTime(String src, int type) {

        Date ret = null;
        DateFormat df = null;

        int localesMax = 0;
        int localeStart = 0;

        if (type == 0) {
            localesMax = 4;
        } else if (type == 2) {
            localeStart = 4;
            localesMax = Util.locales.length;
        } else {
            localesMax = Util.locales.length;
        }

        for (int i = localeStart; i < localesMax; ++i) {
            for (int j = 0; j < Util.styles.length; ++j) {
                df = DateFormat.getTimeInstance(Util.styles[j], Util.locales[i]);
                df.setLenient(false);
                try {
                    ret = df.parse(src);
                    return ret;
                } catch (Exception e) {
                    ret = null;
                }
            }
        }

        return ret;
    }

    /**
     * Tries every date style with every time style, which is 4 × 4 = 16 formats per locale, so
     * this is the costliest of the three parsers.
     */
    private static Date stringToDateTime(String src, int type) {
        Date ret = null;
        DateFormat df = null;

        int localesMax = 0;
        int localeStart = 0;

        if (type == 0) {
            localesMax = 4;
        } else if (type == 2) {
            localeStart = 4;
            localesMax = Util.locales.length;
        } else {
            localesMax = Util.locales.length;
        }

        for (int i = localeStart; i < localesMax; ++i) {
            for (int j = 0; j < Util.styles.length; ++j) {
                for (int k = 0; k < Util.styles.length; ++k) {
                    df = DateFormat.getDateTimeInstance(Util.styles[j], Util.styles[k], Util.locales[i]);
                    df.setLenient(false);
                    try {
                        ret = df.parse(src);
                        return ret;
                    } catch (Exception e) {
                        ret = null;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Pattern pieces indexed by weekStyle (0–1) and dateStyle (0–2). getDateWeekPatterns and
     * getDatePatterns combine them.
     */
    private static final String weekFields[] = { "EEE", "EEEE" };

    private static final String yearFields[] = { "yy", "yyyy", "yyyy" };

    private static final String monthFields[] = { "MM", "MMM", "MMMM" };

    private static final String timeInAmpmFields = "K:m:s";

    private static final String timeInDayFields = "H:m:s";

    private static final String ampmFields = "aa";

    private static final String dayFields = "dd";

    /**
     * Same pattern as the literal that the private stringToDateByPattern tries first.
     */
    private static final String defaultPattern = "EEE yy MM dd HH:mm:ss";

    /**
     * Time suffixes: a 0–11 hour with the am/pm marker after it, a 0–23 hour, and a 0–11 hour with
     * the marker before it.
     */
    private static final String[] timeFields = { "K:m:s aa", "H:m:s", "aaK:m:s" };

    /**
     * All six orderings of the three field slots (weekday, year, month-day). Each row gives the
     * order in which the slots are joined.
     */
    private static final int[][] mix = { { 0, 1, 2 }, { 0, 2, 1 }, { 1, 2, 0 }, { 2, 1, 0 }, { 1, 0, 2 }, { 2, 0, 1 } };

    /**
     * Builds 12 patterns, which are 2 month/day orders × 6 slot orderings. For dateStyle 0 and
     * weekStyle 0, the slots are "EEE", "yy" and "MM dd". Row {0,1,2} gives "EEE yy MM dd", and
     * row {0,2,1} gives "EEE MM dd yy".
     */
    private static String[] getDateWeekPatterns(int dateStyle, int weekStyle) {
        // Cloning keeps the shared template array of empty strings unchanged between calls.
        String[] patterns = Util.weekPatternArray.clone();

        String str1 = Util.monthFields[dateStyle];
        str1 = str1 + " " + "dd";
        String str2 = "dd " + Util.monthFields[dateStyle];

        String[] dates = { str1, str2 };

        for (int dateIndex = 0; dateIndex < 2; dateIndex++) {
            String[] fields = new String[3];
            fields[0] = Util.weekFields[weekStyle];
            fields[1] = Util.yearFields[dateStyle];
            fields[2] = dates[dateIndex];

            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 3; j++) {
                    StringBuilder builder = new StringBuilder();
                    // Pattern slot dateIndex*6+i places the "dd MMM" forms in slots 6–11, after
                    // the "MMM dd" forms in slots 0–5.
                    patterns[(dateIndex * 6 + i)] = builder.append(patterns[(dateIndex * 6 + i)]).append(fields[Util.mix[i][j]]).toString();

                    // Joins fields with single spaces and adds none after the third field.
                    if (j < 2) {
                        builder = new StringBuilder();
                        patterns[(dateIndex * 6 + i)] = builder.append(patterns[(dateIndex * 6 + i)]).append(" ").toString();
                    }
                }
            }
        }

        return patterns;
    }

    /**
     * Builds 4 patterns without a weekday, which are 2 month/day orders × 2 orders of year and
     * month-day. For dateStyle 1, these give "yy MMM dd" and "MMM dd yy", followed by the "dd MMM"
     * versions.
     */
    private static String[] getDatePatterns(int dateStyle) {
        String[] patterns = Util.datePatternArray.clone();

        String str1 = Util.monthFields[dateStyle];
        str1 = str1 + " " + "dd";

        String str2 = "dd " + Util.monthFields[dateStyle];

        String[] dates = { str1, str2 };

        for (int dateIndex = 0; dateIndex < 2; dateIndex++) {
            String[] fields = new String[3];
            // Left null because the inner loop starts at j = 1, and rows 0 and 1 of mix never
            // yield index 0 at positions 1 or 2.
            fields[0] = null;
            fields[1] = Util.yearFields[dateStyle];
            fields[2] = dates[dateIndex];

            for (int i = 0; i < 2; i++) {
                for (int j = 1; j < 3; j++) {
                    StringBuilder builder = new StringBuilder();
                    // Slot dateIndex*2+i puts the two "dd ..." forms in slots 2 and 3.
                    patterns[(dateIndex * 2 + i)] = builder.append(patterns[(dateIndex * 2 + i)]).append(fields[Util.mix[i][j]]).toString();
                    if (j < 2) {
                        builder = new StringBuilder();
                        patterns[(dateIndex * 2 + i)] = builder.append(patterns[(dateIndex * 2 + i)]).append(" ").toString();
                    }
                }
            }
        }

        return patterns;
    }

    private static String[] weekPatternArray = { "", "", "", "", "", "", "", "", "", "", "", "" };

    private static String[] datePatternArray = { "", "", "", "" };

    /**
     * These values match the literal type arguments 0 and 2 and the locale count 4 that the
     * parsing methods use.
     */
    private static final int QUICKPARSE = 0;

    private static final int FULLAFTERQUICK = 2;

    private static final int LOCALESNUMINQUICKPARSE = 4;

    /**
     * Parses free-form date text by turning every separator into a space and trying a generated
     * list of SimpleDateFormat patterns for each locale in turn. Time patterns are added only when
     * the text looks as if it carries a time.
     */
    static Date stringToDateByPattern(String src) {
        // Dots, dashes, slashes and commas all become spaces, so a single pattern family matches
        // every separator style.
        String text = src.replace('.', ' ');
        text = text.replace('-', ' ');
        text = text.replace('/', ' ');
        text = text.replace(',', ' ');
        // Repeats until no double space remains, so any run of spaces shrinks to one.
        while (-1 != text.indexOf("  ")) {
            text = text.replaceAll("  ", " ");
        }
        boolean isIncludeTime = false;
        // Only a colon at index 10 or later counts as a time. A colon nearer the start does not
        // switch to the time pattern set.
        if (-1 != text.indexOf(':', 10)) {
            isIncludeTime = true;
        }
        Date ret = null;
        // Layout: groups 0–2 hold the 4 weekday-free patterns for dateStyle 0–2. Groups 3–8 hold
        // the 12 weekday patterns at dateStyle*2+weekStyle+3.
        String[][] ps = new String[9][];
        for (int dateStyle = 0; dateStyle < 3; dateStyle++) {
            ps[dateStyle] = getDatePatterns(dateStyle);
        }
        for (int dateStyle = 0; dateStyle < 3; dateStyle++) {
            for (int weeekStyle = 0; weeekStyle < 2; weeekStyle++) {
                ps[(dateStyle * 2 + weeekStyle + 3)] = getDateWeekPatterns(dateStyle, weeekStyle);
            }
        }
        ParsePosition pos = new ParsePosition(0);
        if (isIncludeTime) {
            // Three time suffixes × 9 groups. Within each block of 9, the first 3 arrays have 4
            // slots and the other 6 have 12, which mirrors the sizes in ps.
            String[][] psTime = new String[27][];
            for (int i = 0; i < 3; i++) {
                for (int k = 0; k < 3; k++) {
                    psTime[(i * 9 + k)] = new String[4];
                }
                for (int k = 3; k < 9; k++) {
                    psTime[(i * 9 + k)] = new String[12];
                }
            }
            for (int k = 0; k < Util.timeFields.length; k++) {
                for (int i = 0; i < ps.length; i++) {
                    for (int j = 0; j < ps[i].length; j++) {
                        // Group i with time suffix k goes to psTime[9k+i], so all groups with the
                        // first suffix are tried before any group with the second.
                        psTime[(9 * k + i)][j] = ps[i][j] + " " + Util.timeFields[k];
                    }
                }
            }
            // Locales are tried in the order of the locales array, starting with the JVM default.
            for (int i = 0; i < Util.locales.length; i++) {
                ret = stringToDateByPattern(text, psTime, Util.locales[i], pos);
                if (ret != null) {
                    return ret;
                }
            }
        } else {
            for (int i = 0; i < Util.locales.length; i++) {
                ret = stringToDateByPattern(text, ps, Util.locales[i], pos);
                if (ret != null) {
                    return ret;
                }
            }
        }
        return ret;
    }

    /**
     * Tries defaultPattern first and then each pattern group by group, in a non-lenient
     * SimpleDateFormat for the given locale. Returns the first non-null result, or null.
     */
    private static Date stringToDateByPattern(String src, String[][] patterns, Locale loc, ParsePosition pos) {
        Date ret = null;
        SimpleDateFormat sdf = new SimpleDateFormat("EEE yy MM dd HH:mm:ss", loc);
        sdf.setLenient(false);
        ret = sdf.parse(src, pos);
        if (ret != null) {
            return ret;
        }
        int i = 0;
        int j = 0;
        for (i = 0; i < patterns.length; i++) {
            for (j = 0; j < patterns[i].length; j++) {
                sdf.applyPattern(patterns[i][j]);
                ret = sdf.parse(src, pos);
                if (ret != null) {
                    return ret;
                }
            }
        }
        return ret;
    }

    /**
     * Attempts the same parse cascade as the public stringToDate, minus its fixed patterns, on the
     * text as given. If that fails and a weekday name was found, it retries recursively on the
     * text with that name removed.
     */
    static Date stringToDateEx(String src) {
        DateFormatSymbols dfs = null;
        String[] weekdays = null;

        // Uppercasing both the text and the weekday names with the English rules makes the weekday
        // search case-insensitive.
        String text = src.toUpperCase(Locale.ENGLISH);

        String token = null;

        // For each locale, short weekday names are checked before full names. The first name found
        // anywhere ends the search for all locales, and only its first occurrence is removed.
        outerloop: for (int i = 0; i < Util.locales.length; ++i) {
            dfs = new DateFormatSymbols(Util.locales[i]);
            weekdays = dfs.getShortWeekdays();

            int k;
            // Starts at 1 because these DateFormatSymbols arrays are indexed by Calendar weekday
            // constants, which begin at 1, and slot 0 holds no weekday name.
            for (k = 1; k < weekdays.length; ++k) {
                token = weekdays[k].toUpperCase(Locale.ENGLISH);
                if (-1 != text.indexOf(token)) {
                    text = StringUtil.replaceFirst(text, token, "");
                    text = text.trim();
                    break outerloop;
                }
            }

            weekdays = dfs.getWeekdays();
            for (k = 1; k < weekdays.length; ++k) {
                token = weekdays[k].toUpperCase(Locale.ENGLISH);
                if (-1 != text.indexOf(token)) {
                    text = StringUtil.replaceFirst(text, token, "");
                    text = text.trim();
                    break outerloop;
                }
            }

        }
        Date ret = null;

        // For text longer than ten characters, combined date-time formats are tried before
        // date-only and time-only formats. Shorter text tries date-only formats first.
        if (src.length() > 10) {
            // The parses use the original src; only the recursive retry at the end uses the
            // weekday-stripped text.
            ret = stringToDateTime(src, 0);

            if (ret == null) {
                ret = stringToDateTime(src, 2);
            }

            if (ret == null) {
                ret = stringToDate(src, 0);

                if (ret == null) {
                    ret = stringToTime(src, 0);
                }
            }

            if (ret == null) {
                ret = stringToDate(src, 2);

                if (ret == null) {
                    ret = stringToTime(src, 2);
                }
            }

        } else {

            ret = stringToDate(src, 0);

            if (ret == null) {
                ret = stringToDate(src, 2);
            }

            if (ret == null) {
                ret = stringToTime(src, 0);
                if (ret == null) {
                    ret = stringToTime(src, 2);
                }
            }

            if (ret == null) {
                ret = stringToDateTime(src, 0);

                if (ret == null) {
                    ret = stringToDateTime(src, 2);
                }
            }

        }

        // The text with the weekday taken out is tried when the input as given does not parse.
        if (ret == null && !text.equals(src.toUpperCase(Locale.ENGLISH))) {
            ret = stringToDateEx(text);
        }

        return ret;
    }

    /**
     * For text longer than ten characters, three fixed numeric patterns are tried first. After
     * that, text of any length falls through to the locale-based DateFormat cascade. Returns null
     * when nothing parses.
     */
    public static Date stringToDate(String src) {
        // The formats are created on each call, so no instance is shared across threads, and they
        // keep SimpleDateFormat's default lenient parsing.
        SimpleDateFormat FMT_DATE = new SimpleDateFormat("yyyy-M-d");
        SimpleDateFormat FMT_DATETIME = new SimpleDateFormat("yyyy-M-d H:mm");
        SimpleDateFormat FMT_FULLDATETIME = new SimpleDateFormat("yyyy-M-d H:mm:ss");
        Date ret = null;

        if (src.length() > 10) {
            try {
                // Tries the full pattern with seconds, then the one without seconds, then the
                // date-only pattern. DateFormat.parse(String) may stop before the end of the text,
                // so the date-only pattern can match text that has trailing parts.
                ret = FMT_FULLDATETIME.parse(src);
            } catch (ParseException e) {
                try {
                    ret = FMT_DATETIME.parse(src);
                } catch (ParseException e1) {
                    try {
                        ret = FMT_DATE.parse(src);
                    } catch (ParseException e2) {
                    	ret = null;
                    }
                }
            }
            // Reached only when all three fixed patterns fail. It continues in the same order that
            // stringToDateEx uses for long text.
            if (ret == null) {
                ret = stringToDateTime(src, 0);

                if (ret == null) {
                    ret = stringToDateTime(src, 2);
                }
            }

            if (ret == null) {
                ret = stringToDate(src, 0);

                if (ret == null) {
                    ret = stringToTime(src, 0);
                }
            }

            if (ret == null) {
                ret = stringToDate(src, 2);

                if (ret == null) {
                    ret = stringToTime(src, 2);
                }
            }

        } else {
            // Short text skips the fixed patterns and starts directly with the date-only cascade.
            ret = stringToDate(src, 0);

            if (ret == null) {
                ret = stringToDate(src, 2);
            }

            if (ret == null) {
                ret = stringToTime(src, 0);
                if (ret == null) {
                    ret = stringToTime(src, 2);
                }
            }

            if (ret == null) {
                ret = stringToDateTime(src, 0);

                if (ret == null) {
                    ret = stringToDateTime(src, 2);
                }
            }

        }

        return ret;
    }

    /**
     * The sum is computed in int. If it does not fit in a byte, it is stored as a short. For
     * example, 100 + 100 = 200 becomes short 200, because (byte) 200 is -56.
     */
    static void add(byte left, byte right, Variant result) {
        int ret = left + right;
        if (ret != (byte) ret) {
            result.setShort((short) ret);
        } else {
            result.setByte((byte) ret);
        }
    }

    /**
     * The sum is computed in int and stored as an int when it leaves the short range.
     */
    static void add(short left, short right, Variant result) {
        int ret = left + right;
        if (ret != (short) ret) {
            result.setInt(ret);
        } else {
            result.setShort((short) ret);
        }
    }

    /**
     * Widening one operand to long makes the sum exact. It is stored as a long only if it leaves
     * the int range.
     */
    static void add(int left, int right, Variant result) {
        long ret = (long) left + right;
        if (ret != (int) ret) {
            result.setLong(ret);
        } else {
            result.setInt((int) ret);
        }
    }

    /**
     * Overflow is possible only when both operands have the same sign and the wrapped sum has the
     * opposite sign.
     */
    static void add(long left, long right, Variant result) {
        long ret = left + right;

        // on overflow, rebuild the exact sum as a 9-byte BigInteger
        if ((left ^ right) >= 0L) {
            // Positive overflow: the eight wrapped bytes are kept with a 0 sign byte in front. For
            // example, Long.MAX_VALUE + 1 wraps to 0x8000000000000000, and with a 0x00 prefix that
            // is 2^63.
            if ((left > 0L) && (ret < 0L)) {
                byte[] bta = new byte[9];
                bta[8] = (byte) (int) ret;
                // Fills bytes 1 to 8 big-endian from the wrapped sum, shifting right by eight bits
                // for each byte.
                for (int i = 7; i > 0; --i) {
                    bta[i] = (byte) (int) (ret >>= 8L);
                }
                bta[0] = 0;
                result.setObject(new BigInteger(bta), 9);
                return;
            }

            // Negative overflow: a 0xFF sign byte in front gives the exact negative value. For
            // example, Long.MIN_VALUE + -1 wraps to Long.MAX_VALUE, and with the prefix that is
            // -2^63 - 1.
            if ((left < 0L) && (ret >= 0L)) {
                byte[] bta = new byte[9];
                bta[8] = (byte) (int) ret;
                for (int i = 7; i > 0; --i) {
                    bta[i] = (byte) (int) (ret >>= 8L);
                }
                bta[0] = -1;
                result.setObject(new BigInteger(bta), 9);
                return;
            }
        }
        result.setLong(ret);
    }

    /**
     * An infinite float sum is recomputed in double, so two large finite floats give a finite
     * double. For example, 3e38f + 3e38f gives 6e38.
     */
    static void add(float left, float right, Variant result) {
        float ret = left + right;

        if ((ret == (1.0F / 0.0F)) || (ret == (-1.0F / 0.0F))) {
            add((double) left, (double) right, result);
        } else {
            result.setFloat(ret);
        }
    }

    /**
     * Double is the widest primitive form here, so an overflow stays as infinity.
     */
    static void add(double left, double right, Variant result) {
        double ret = left + right;
        result.setDouble(ret);
    }

    /**
     * Same widening as add. For example, -100 - 100 = -200 is stored as a short.
     */
    static void subtract(byte left, byte right, Variant result) {
        int ret = left - right;
        if (ret != (byte) ret) {
            result.setShort((short) ret);
        } else {
            result.setByte((byte) ret);
        }
    }

    static void subtract(short left, short right, Variant result) {
        int ret = left - right;
        if (ret != (short) ret) {
            result.setInt(ret);
        } else {
            result.setShort((short) ret);
        }
    }

    /**
     * The difference is computed in long and stored as a long only when it leaves the int range.
     */
    static void subtract(int left, int right, Variant result) {
        long ret = (long) left - right;
        if (ret != (int) ret) {
            result.setLong(ret);
        } else {
            result.setInt((int) ret);
        }
    }

    /**
     * Negates right and reuses the same-sign overflow check and the 9-byte BigInteger rebuild from
     * add(long, long).
     */
    static void subtract(long left, long right, Variant result) {
        right = -right;
        long ret = left + right;
        if ((left ^ right) >= 0L) {
            if ((left > 0L) && (ret < 0L)) {
                byte[] bta = new byte[9];
                bta[8] = (byte) (int) ret;
                for (int i = 7; i > 0; --i) {
                    bta[i] = (byte) (int) (ret >>= 8L);
                }
                bta[0] = 0;
                result.setObject(new BigInteger(bta), 9);
                return;
            }
            if ((left < 0L) && (ret >= 0L)) {
                byte[] bta = new byte[9];
                bta[8] = (byte) (int) ret;
                for (int i = 7; i > 0; --i) {
                    bta[i] = (byte) (int) (ret >>= 8L);
                }
                bta[0] = -1;
                result.setObject(new BigInteger(bta), 9);
                return;
            }
        }
        result.setLong(ret);
    }

    /**
     * An infinite float difference is recomputed in double, as in add.
     */
    static void subtract(float left, float right, Variant result) {
        float ret = left - right;

        if ((ret == (1.0F / 0.0F)) || (ret == (-1.0F / 0.0F))) {
            subtract((double) left, (double) right, result);
        } else {
            result.setFloat(ret);
        }
    }

    static void subtract(double left, double right, Variant result) {
        double ret = left - right;
        result.setDouble(ret);
    }

    /**
     * For example, 16 × 16 = 256 does not fit in a byte and is stored as a short.
     */
    static void multiply(byte left, byte right, Variant result) {
        int ret = left * right;
        if (ret != (byte) ret) {
            result.setShort((short) ret);
        } else {
            result.setByte((byte) ret);
        }
    }

    static void multiply(short left, short right, Variant result) {
        int ret = left * right;
        if (ret != (short) ret) {
            result.setInt(ret);
        } else {
            result.setShort((short) ret);
        }
    }

    /**
     * The long product of two ints is always exact, because its magnitude is at most 2^62.
     */
    static void multiply(int left, int right, Variant result) {
        long ret = (long) left * right;
        if (ret != (int) ret) {
            result.setLong(ret);
        } else {
            result.setInt((int) ret);
        }
    }

    /**
     * A factor of 1 returns the other operand directly as a long.
     */
    static void multiply(long left, long right, Variant result) {
        if (left == 1L) {
            result.setLong(right);
            return;
        }
        if (right == 1L) {
            result.setLong(left);
            return;
        }
        // The double product keeps the true magnitude while the long product may wrap. For
        // example, 2^62 × 4 wraps to 0 as a long, but the double is 2^64, which is larger, so the
        // double is stored.
        double dfValue = left * 1.0D * right;
        long lValue = left * right;
        if (Math.abs(dfValue) > Math.abs(lValue))
            result.setDouble(dfValue);
        else
            result.setLong(lValue);
    }

    static void multiply(float left, float right, Variant result) {
        float ret = left * right;
        result.setFloat(ret);
    }

    static void multiply(double left, double right, Variant result) {
        double ret = left * right;
        result.setDouble(ret);
    }

    /**
     * Integer division truncates toward zero, so 7 / 2 = 3 and -7 / 2 = -3. A zero divisor throws
     * ArithmeticException, here and in the short, int and long versions.
     */
    static void divide(byte left, byte right, Variant result) {
        int ret = left / right;
        result.setByte((byte) ret);
    }

    static void divide(short left, short right, Variant result) {
        int ret = left / right;
        result.setShort((short) ret);
    }

    static void divide(int left, int right, Variant result) {
        int ret = left / right;
        result.setInt(ret);
    }

    static void divide(long left, long right, Variant result) {
        long ret = left / right;
        result.setLong(ret);
    }

    /**
     * Float and double division by zero give infinity or NaN instead of throwing.
     */
    static void divide(float left, float right, Variant result) {
        float ret = left / right;
        result.setFloat(ret);
    }

    static void divide(double left, double right, Variant result) {
        double ret = left / right;
        result.setDouble(ret);
    }

    /**
     * The remainder takes the dividend's sign, so -7 % 3 = -1. A zero divisor throws
     * ArithmeticException for the integer types.
     */
    static void mod(byte left, byte right, Variant result) {
        result.setByte((byte) (left % right));
    }

    static void mod(short left, short right, Variant result) {
        result.setShort((short) (left % right));
    }

    static void mod(int left, int right, Variant result) {
        result.setInt(left % right);
    }

    static void mod(long left, long right, Variant result) {
        result.setLong(left % right);
    }

    /**
     * Floating remainder follows Java's % rules, so 5.5f % 2 = 1.5f.
     */
    static void mod(float left, float right, Variant result) {
        result.setFloat(left % right);
    }

    static void mod(double left, double right, Variant result) {
        result.setDouble(left % right);
    }

    static void and(byte left, byte right, Variant result) {
        result.setByte((byte) (left & right));
    }

    static void and(short left, short right, Variant result) {
        result.setShort((short) (left & right));
    }

    static void and(int left, int right, Variant result) {
        result.setInt(left & right);
    }

    static void and(long left, long right, Variant result) {
        result.setLong(left & right);
    }

    /**
     * Both operands are truncated toward zero to long before the bitwise step, and the result is
     * always a long. For example, 5.9f & 3.2f becomes 5 & 3 = 1.
     */
    static void and(float left, float right, Variant result) {
        result.setLong((long) left & (long) right);
    }

    static void and(double left, double right, Variant result) {
        result.setLong((long) left & (long) right);
    }

    static void or(byte left, byte right, Variant result) {
        result.setByte((byte) (left | right));
    }

    static void or(short left, short right, Variant result) {
        result.setShort((short) (left | right));
    }

    static void or(int left, int right, Variant result) {
        result.setInt(left | right);
    }

    static void or(long left, long right, Variant result) {
        result.setLong(left | right);
    }

    /**
     * Truncates both operands to long as in the float and, and stores a long.
     */
    static void or(float left, float right, Variant result) {
        result.setLong((long) left | (long) right);
    }

    static void or(double left, double right, Variant result) {
        result.setLong((long) left | (long) right);
    }

    static void xor(byte left, byte right, Variant result) {
        result.setByte((byte) (left ^ right));
    }

    static void xor(short left, short right, Variant result) {
        result.setShort((short) (left ^ right));
    }

    static void xor(int left, int right, Variant result) {
        result.setInt(left ^ right);
    }

    static void xor(long left, long right, Variant result) {
        result.setLong(left ^ right);
    }

    /**
     * Truncates both operands to long as in the float and, and stores a long.
     */
    static void xor(float left, float right, Variant result) {
        result.setLong((long) left ^ (long) right);
    }

    static void xor(double left, double right, Variant result) {
        result.setLong((long) left ^ (long) right);
    }

    /**
     * The first four entries form the quick pass (type 0), and the rest form type 2. The default
     * locale is read once, when the class loads.
     */
    private static final Locale[] locales = { Locale.getDefault(), Locale.US, Locale.UK, Locale.CHINA, Locale.TAIWAN, Locale.ENGLISH, Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE,
            Locale.CHINESE, Locale.PRC };

    /**
     * DateFormat.SHORT, MEDIUM, LONG and FULL, tried from shortest to longest.
     */
    private static final int[] styles = { 3, 2, 1, 0 };

    /**
     * Removes trailing fractional zeros but never takes the scale below zero. For example, 1.2300
     * (unscaled 12300, scale 4) becomes 1.23, and 100.00 becomes 100 rather than 1E+2. Zero
     * becomes scale 0.
     */
    public static BigDecimal reduceScale(BigDecimal bd) {
        BigInteger intval = bd.unscaledValue();
        int ns = 0;
        int scale = bd.scale();
        if (intval.signum() != 0) {
            String text = intval.toString();
            int len = text.length();

            int i = len - 1;
            // Walks left over the trailing zeros of the unscaled digits but stops at index len -
            // scale, so zeros in the integer part are never removed. A negative scale leaves the
            // loop with nothing to do.
            for (int end = len - scale; (i >= end) && (text.charAt(i) == '0'); --i)
                ;
            // Each zero skipped lowers the scale by one. For 100.00: len 5, end 3, and the walk
            // stops at i = 2, so ns = 2 - 2 = 0.
            ns = scale - (len - 1 - i);
        }
        if (ns != scale) {
            // Only zero digits are dropped, so setScale needs no rounding and cannot throw.
            bd = bd.setScale(ns);
        }
        return bd;
    }

    /**
     * Same trimming as reduceScale(BigDecimal), applied only when the Variant's type code is 10,
     * whose value it reads as a BigDecimal. The Variant is written back only when the scale
     * actually changes.
     */
    public static void reduceScale(Variant variant) {
        if (variant.getVt() == 10) {
            BigDecimal bd = (BigDecimal) variant.getValue();
            BigInteger intval = bd.unscaledValue();
            int ns = 0;
            int scale = bd.scale();
            if (intval.signum() != 0) {
                String text = intval.toString();
                int len = text.length();

                int i = len - 1;
                for (int end = len - scale; (i >= end) && (text.charAt(i) == '0'); --i)
                    ;
                ns = scale - (len - 1 - i);
            }
            if (ns != scale) {
                bd = bd.setScale(ns);
                variant.setObject(bd, 10);
            }
        }
    }

    /**
     * A shared lazy cache: flag becomes nonzero after the first lookup, and method holds the
     * reflected toPlainString, or null if the lookup failed.
     */
    private static int flag = 0;

    private static Method method;

    /**
     * Returns the plain form without an exponent when toPlainString can be found and invoked.
     * Otherwise it returns BigDecimal.toString, which may use an exponent.
     */
    public static String bigDecimalToPlainString(BigDecimal number) {
        if (flag == 0) {
            Class<?> cls = number.getClass();
            try {
                method = cls.getMethod("toPlainString", new Class[0]);
            } catch (SecurityException e) {
                method = null;
            } catch (NoSuchMethodException e) {
                method = null;
            }
            flag += 1;
        }
        if (method != null) {
            try {
                // Any reflection failure during the call falls back to toString instead of
                // propagating.
                return (String) method.invoke(number, new Object[0]);
            } catch (IllegalArgumentException e) {
                return number.toString();
            } catch (IllegalAccessException e) {
                return number.toString();
            } catch (InvocationTargetException e) {
                return number.toString();
            }
        }
        return number.toString();
    }
}
