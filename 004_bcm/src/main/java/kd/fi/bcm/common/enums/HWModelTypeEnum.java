/*
 * Two model kinds, each with a fixed code and a label loaded from the resource bundle when the
 * enum class initializes; getNumber gives the code and getName the label.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum HWModelTypeEnum {
	
	LG("LG", getLG()),
	FIN("FIN", getFIN());
	
	private String number;
	private String name;
	
	HWModelTypeEnum(String number, String name) {
		this.number = number;
		this.name = name;
	}

	private static String getLG() {
		return ResManager.loadKDString("法人财报","HWModelTypeEnum_0", "fi-bcm-common", new Object[0]);
	}

	private static String getFIN() {
		return ResManager.loadKDString("集团财报","HWModelTypeEnum_1", "fi-bcm-common", new Object[0]);
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

}
