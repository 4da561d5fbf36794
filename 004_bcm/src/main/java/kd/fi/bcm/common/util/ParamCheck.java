/*
 * Guards method arguments by throwing IllegalArgumentException with a localized message when a
 * condition fails. Each check comes in two forms: without a message it uses a generic text, and
 * with one it formats the message into the text. The checks cover a boolean condition, non-null
 * objects, non-empty collections and non-blank strings.
 */
package kd.fi.bcm.common.util;

import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;

import org.apache.commons.lang.StringUtils;

public class ParamCheck {

	/**
	 * Pass the condition that must hold; false throws.
	 */
	public static void check(boolean res) {
		if (!res) {
			throw new IllegalArgumentException(ResManager.loadKDString("参数不正确。", "ParamCheck_0", "fi-bcm-common"));
		}
	}

	public static void check(boolean res, String message) {
		if (!res) {
			// The message fills the %s slot, and String.format prints a null message as the word
			// null.
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("参数不正确,%s。", "ParamCheck_1", "fi-bcm-common"), message));
		}
	}

	public static void checkNotNull(Object res) {
		if (Objects.isNull(res)) {
			throw new IllegalArgumentException(ResManager.loadKDString("参数不正确。", "ParamCheck_0", "fi-bcm-common"));
		}
	}

	public static void checkNotNull(Object res, String message) {
		if (Objects.isNull(res)) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("参数不正确,%s。", "ParamCheck_1", "fi-bcm-common"), message));
		}
	}

	public static void checkNotEmpty(Collection res) {
		if (CollectionUtils.isEmpty(res)) {
			throw new IllegalArgumentException(ResManager.loadKDString("参数不正确。", "ParamCheck_0", "fi-bcm-common"));
		}
	}

	public static void checkNotEmpty(Collection res, String message) {
		if (CollectionUtils.isEmpty(res)) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("参数不正确,%s。", "ParamCheck_1", "fi-bcm-common"), message));
		}
	}

	/**
	 * Blank in commons-lang means null, empty or only whitespace, so a string of spaces is
	 * rejected too.
	 */
	public static void checkNotBlank(String res) {
		if (StringUtils.isBlank(res)) {
			throw new IllegalArgumentException(ResManager.loadKDString("参数不正确。", "ParamCheck_0", "fi-bcm-common"));
		}
	}

	public static void checkNotBlank(String res, String message) {
		if (StringUtils.isBlank(res)) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("参数不正确,%s。", "ParamCheck_1", "fi-bcm-common"), message));
		}
	}

}
