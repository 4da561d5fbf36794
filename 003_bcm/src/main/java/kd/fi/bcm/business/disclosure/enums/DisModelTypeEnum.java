/*
 * Lists model types by string code with a localized name, and getEnumByType converts a stored code
 * into one of the three constants.
 */
package kd.fi.bcm.business.disclosure.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum DisModelTypeEnum {

	CM("1",new MultiLangEnumBridge("合并体系","DisModelTypeEnum_1","fi-bcm-business")),
	EB("2",   new MultiLangEnumBridge("预算体系","DisModelTypeEnum_2","fi-bcm-business")),
	RPT("3",   new MultiLangEnumBridge("财务体系","DisModelTypeEnum_3","fi-bcm-business"));

	private final String type;
	private MultiLangEnumBridge bridge;

	DisModelTypeEnum(String type, MultiLangEnumBridge bridge) {
		this.type = type;
		this.bridge=bridge;
	}

	public String getType() {
		return type;
	}

	/**
	 * Unknown or null codes throw KDBizException with a localized message instead of returning
	 * null, so callers get either a constant or an exception.
	 */
	public static DisModelTypeEnum getEnumByType(String type) {
		for (DisModelTypeEnum value : DisModelTypeEnum.values()) {
			if (value.type.equals(type)) {
				return value;
			}
		}
		throw new KDBizException(ResManager.loadKDString("不支持的体系类型。", "DisModelTypeEnum_4","fi-bcm-business"));
	}
}
