/*
 * Validates a dimension member number and returns a localized error message, or null when the
 * number is acceptable. It checks reserved OLAP words first, then the allowed characters and the
 * rules for the first character and for dots.
 */
package kd.fi.bcm.common.util;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

public class DimensionUtils {
	
	/**
	 * Reserved words; matching ignores case, so "ALL" or "Null" are rejected as well.
	 */
	public static final Set< String> OLAP_NOT_ALLOW_NUMBER = Collections.unmodifiableSet(Sets.newHashSet("all","other","none","null"));
	
	/**
	 * 校验维度成员编码
	 */
	public static String checkNumber(String number) {
		if(isNotAllowNumber(number)) {
			return ResManager.loadKDString("维度成员编码不可为多维库保留字段all、other、none、null。", "DimensionUtils_1", "fi-bcm-common");
		}
		// Allows only ASCII letters, digits, '-', '_' and '.', and the lookahead forbids a leading
		// '_'.
		String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(number);
		// 半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，
		// 不可以半角小数点、半角横线和半角下划
		// 线开头，小数点之间必须有其他字符
		boolean isMatch = matcher.matches()
				&& !number.contains("..")
				&& !number.startsWith(".")
				&& !number.startsWith("-");
		if (!isMatch) {
			return ResManager.loadKDString(
					"维度成员编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，"
							+ "不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
							"DimensionUtils_2", "fi-bcm-common");
		}
		// Null signals a valid number to the caller.
		return null;
	}
	
	public static boolean isNotAllowNumber(String number) {
		return OLAP_NOT_ALLOW_NUMBER.stream().anyMatch(n->n.equalsIgnoreCase(number));
	}
}
