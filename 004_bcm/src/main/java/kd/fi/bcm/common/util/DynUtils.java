/*
 * Small helpers over DynamicObject: a property read with a default value, an id read that falls
 * back between two field keys, trimming or masking of formatted amounts in list package events,
 * and joining one field's non-empty values.
 */
package kd.fi.bcm.common.util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.common.util.StringUtil;

public class DynUtils {

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DynUtils.class);

	private static final String FILED_ID = ".id";

	public static <T> T getProperty(DynamicObject dy, String key) {
		return getProperty(dy, key, null);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getProperty(DynamicObject dy, String key, Object defaultValue) {
		// The cast is unchecked; a wrong T shows up as a ClassCastException where the caller
		// assigns the result.
		Object value = dy.get(key);
		return value == null ? (T) defaultValue : (T) value;
	}

	/**
	 * @param dim K 维度字段
	 * @param key 字段名
	 */
	public static Long getBaseId(DynamicObject dim, String key) {
		// Tries key + ".id" first; if that yields 0, it reads the key itself. For example, for
		// "entity" it reads "entity.id", then "entity".
		long id = dim.getLong(key + FILED_ID);
		if (id == 0) {
			id = dim.getLong(key);
		}
		return id;
	}

	public static void formatNumber(PackageDataEvent packageDataEvent, boolean noPerm) {
		Object formatValue = packageDataEvent.getFormatValue();
		// Only Object[] format values are touched: element 1 is taken as the BigDecimal amount and
		// element 0 as its display text.
		if (formatValue instanceof Object[]) {
			Object[] obj = (Object[]) formatValue;
			// 金额为0转成空
			if (BigDecimal.ZERO.compareTo((BigDecimal) obj[1]) == 0) {
				// A zero amount blanks the display even when noPerm is set.
				obj[0] = null;
			} else if (obj[0] instanceof String) {
				// 无权限 在此处修改
				if (noPerm) {
					// Masking returns at once, so the zero trimming below is skipped.
					obj[0] = "***";
					return;
				}

				// 去除小数点后多余的0无用的0
				String temp = (String) obj[0];
				// Without the dot check, "100" would lose its zeros and become "1".
				if (temp.contains(".")) {
					// Strips trailing zeros and a then-trailing dot: "12.500" becomes "12.5", and
					// "12.000" becomes "12".
					temp = temp.replaceFirst("[\\.]{0,1}[0]+$", "");
					((Object[]) formatValue)[0] = temp;
				}
			}
		}
	}

	public static void formatNumber(PackageDataEvent packageDataEvent) {
		formatNumber(packageDataEvent, false);
	}

	/**
	 * 获取拼上规则 example cols a,b,c key-> a+""+b delimiter -> ,
	 */
	public static String joinString(String delimiter, String key, Collection<DynamicObject> cols) {

		StringJoiner s = new StringJoiner(delimiter);
		// A null or empty collection yields an empty string.
		if (cols != null && cols.size() > 0) {
			cols.stream().forEach(e -> {
				// Empty values are skipped, so no empty slots appear: "a", "" and "c" joined with
				// "," give "a,c".
				if (!StringUtil.isEmptyString(e.getString(key))) {
					s.add(e.getString(key));
				}
			});
		}

		return s.toString();
	}
}
