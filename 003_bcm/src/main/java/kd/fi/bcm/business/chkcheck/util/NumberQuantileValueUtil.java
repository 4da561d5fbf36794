/*
 * Formats numeric strings with thousands separators, leaving null, empty and non-numeric input
 * unchanged.
 */
package kd.fi.bcm.business.chkcheck.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 数值千分位
 */
public class NumberQuantileValueUtil {

    /**
     * scaleStr is appended to the integer pattern, so .000 turns 1234.5 into 1,234.500, and an
     * empty scaleStr shows no decimals.
     */
    public static String change2QuantileValue(String value,String scaleStr) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        if (NumberUtils.isNumber(value)) {
            BigDecimal bd = new BigDecimal(value);
            return parseNumber(",###,##0"+scaleStr,bd);
        }
        return value;
    }
    public static String change2QuantileValue(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        if (NumberUtils.isNumber(value)) {
            BigDecimal bd = new BigDecimal(value);
            return parseNumber(",###,##0.00",bd);
        }
        return value;
    }

    /**
     * Keeps up to six decimals and drops trailing zeros: 1234.5000 becomes 1,234.5 and 2.00
     * becomes 2.
     */
    public static String change2QuantileValueNoEndZero(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        if (NumberUtils.isNumber(value)) {
            BigDecimal bd = new BigDecimal(value);
            return parseNumber(",###,##0.######",bd);
        }
        return value;
    }

    /**
     * DecimalFormat rounds half-even by default, so 0.125 with two decimals shows as 0.12.
     */
    public static String parseNumber(String pattern, BigDecimal bd) {
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(bd);
    }

}
