/*
 * Translates member range codes between three forms: the integer code, a localized phrase and a
 * text keyword. The two int-based methods accept any integer and fall back to an empty string.
 * covertRangeNumber is the strict inverse of getMemberRangeNumber and throws for unknown keywords.
 * For each listed code a round trip holds, for example 40 to "descendants" and back to 40, while
 * an unlisted code such as 80 comes back as 10.
 */
package kd.fi.bcm.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class MemberRangeUtil {

	/**
	 * Code 10 and any unlisted code both return an empty string, so the phrase alone cannot tell
	 * them apart. Listed codes load localized text from the fi-bcm-common resources.
	 */
	public static String getMemberRangeStr(int membbound) {
		switch (membbound) {
		case 10:
			return "";
		case 20:
			return ResManager.loadKDString("的直接下级不含自己", "MemberRangeUtil_1", "fi-bcm-common");
		case 30:
			return ResManager.loadKDString("的直接下级含自己", "MemberRangeUtil_2", "fi-bcm-common");
		case 40:
			return ResManager.loadKDString("的所有下级不含自己", "MemberRangeUtil_3", "fi-bcm-common");
		case 50:
			return ResManager.loadKDString("的所有下级含自己", "MemberRangeUtil_4", "fi-bcm-common");
		case 60:
			return ResManager.loadKDString("的所有平级不含自己", "MemberRangeUtil_5", "fi-bcm-common");
		case 70:
			return ResManager.loadKDString("的所有平级含自己", "MemberRangeUtil_6", "fi-bcm-common");
		case 90:
			return ResManager.loadKDString("的所有_仅明细成员", "MemberRangeUtil_7", "fi-bcm-common");
		case 110:
			return ResManager.loadKDString("的所有_仅非明细成员", "MemberRangeUtil_8", "fi-bcm-common");
		default:
			return "";
		}
	}

	public static String getMemberRangeNumber(int membbound) {
		switch (membbound) {
		case 10:
			return "";
		case 20:
			return "children";
		case 30:
			return "ichildren";
		case 40:
			return "descendants";
		case 50:
			return "idescendants";
		case 60:
			return "siblings";
		case 70:
			return "isiblings";
		case 90:
			return "base";
		case 110:
			return "nonbase";
		default:
			return "";
		}
	}

	/**
	 * 成员范围标识
	 * @param number
	 * @return
	 */
	public static int covertRangeNumber(String number) {
		// Keywords match case-sensitively. A null number makes the string switch throw
		// NullPointerException, and any other unlisted keyword throws KDBizException with the
		// keyword in its message.
		switch (number) {
		case "":
			return 10;
			//直接下级
		case "children":
			return 20;
			//直接下级含自己
		case "ichildren":
			return 30;
			//所有下级，不含自己
		case "descendants":
			return 40;
			//所有下级，含自己
		case "idescendants":
			return 50;
			//所有平级，不含自己
		case "siblings":
			return 60;
			//所有平级，含自己
		case "isiblings":
			return 70;
			//所有明细成员
		case "base":
			return 90;
			//所有非明细成员
		case "nonbase":
			return 110;
		default:
			throw new KDBizException(
					String.format(ResManager.loadKDString("输入的范围标识编码%s不符合标准，解析失败！", "MemberRangeUtil_9", "fi-bcm-common"), number));
		}
	}
}
