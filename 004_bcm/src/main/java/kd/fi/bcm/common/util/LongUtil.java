/*
 * Converts objects and strings to Long, treating null and blank text as 0, and tests for non-zero
 * long values.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.fi.bcm.fel.common.StringUtils;

public class LongUtil {

	private LongUtil() {

	}
	
	public static Long toLong(Object obj) {
		if (obj == null) {
			return 0l;
		}
		return toLong(obj.toString());
	}

	/**
	 * Text that is not blank but not a whole number, such as "1.5" or " 12", makes Long.valueOf
	 * throw NumberFormatException.
	 */
	private static Long toLong(String str) {
		if (StringUtils.isBlank(str)) {
			return 0l;
		}
		return Long.valueOf(str);
	}

	public static List<Long> toLongList(Collection<String> list) {
		List<Long> result = new ArrayList<Long>();
		if (list != null && list.size() > 0) {
			list.forEach(id -> {
				result.add(toLong(id));

			});
		}
		return result;
	}

    /**
     * Null gives false, but non-numeric text throws NumberFormatException instead of returning
     * false.
     */
    public static boolean isvalidLong(Object obj) {
        if (Objects.isNull(obj)) {
            return false;
        }
        long temp = Long.parseLong(obj.toString());
        return temp != 0;
    }
}
