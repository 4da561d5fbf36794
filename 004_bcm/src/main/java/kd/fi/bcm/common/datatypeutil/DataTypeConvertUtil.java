/*
 * Static helpers that convert collections of numeric id strings to Long ids, and Long ids back to
 * strings, by streaming each element through Long.valueOf or toString.
 */
package kd.fi.bcm.common.datatypeutil;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.fel.common.StringUtils;

public class DataTypeConvertUtil {

	/**
	 * 将String类型的id集合转成Long类型的id集合
	 */
    public static Set<Long> convert(Set<String> ids) {
        // A null or non-numeric entry makes Long.valueOf throw NumberFormatException; duplicate
        // strings collapse into one id in the result set.
        Set<Long> pkids = ids.stream().map(s -> Long.valueOf(s)).collect(Collectors.toSet());
        return pkids;
    }

    public static List<Long> convert(List<String> ids) {
        // Unlike the Set overload, strings that StringUtils.isEmpty reports as empty are dropped
        // before parsing, so ["1", "", "2"] yields [1, 2] and keeps list order.
        List<Long> pkids = ids.stream().filter(s -> !StringUtils.isEmpty(s)).map(s -> Long.valueOf(s)).collect(Collectors.toList());
        return pkids;
    }

    public static Set<String> convertLong2String(Set<Long> ids){
        Set<String> pkids = ids.stream().map(s -> s.toString()).collect(Collectors.toSet());
        return pkids;
    }
}
