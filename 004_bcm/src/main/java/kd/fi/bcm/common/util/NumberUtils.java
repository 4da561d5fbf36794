/*
 * Checks whether text is a plain number by wrapping the commons-lang NumberUtils.isNumber test.
 */
package kd.fi.bcm.common.util;

import java.math.BigDecimal;

public class NumberUtils {

	private NumberUtils() {

	}

	public static boolean isNumber(String str) {
		boolean isNumber = org.apache.commons.lang.math.NumberUtils.isNumber(str);
		if (!isNumber) {
			return false;
		}
		// The commons-lang test also accepts Java type suffixes such as 12L or 1.5f, so a trailing
		// d, f or l in either case is rejected here. Null already returned false above.
		char[] chars = str.toCharArray();
		if (chars[chars.length - 1] == 'd' || chars[chars.length - 1] == 'D' || chars[chars.length - 1] == 'f'
				|| chars[chars.length - 1] == 'F' || chars[chars.length - 1] == 'l' || chars[chars.length - 1] == 'L') {
			return false;
		}
		return true;
	}

    public static boolean isNegativeNumber(String str) {
        return isNumber(str) && new BigDecimal(str).compareTo(BigDecimal.ZERO) < 0;
    }
}
