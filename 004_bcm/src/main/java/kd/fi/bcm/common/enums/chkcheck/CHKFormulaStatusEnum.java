/*
 * Gives the enabled ("1") and disabled ("0") states of a check formula, loading the localized
 * label through ResManager each time getName is called.
 */
package kd.fi.bcm.common.enums.chkcheck;

import kd.bos.dataentity.resource.ResManager;

public enum CHKFormulaStatusEnum {
	enable(getEnable(), "1"),
	disable(getDisable(), "0");

	private String index;

	/**
	 * The name argument is discarded; labels come only from getName.
	 */
	private CHKFormulaStatusEnum(String name, String index) {
		this.index = index;
	}

	public String getName() {
		// Only "0" yields the disabled label; any other code, including "1", falls through to the
		// enabled label.
		switch (index) {
			case "0":
				return getDisable();
			default:
				break;
		}
		return getEnable();
	}

	public String getIndex() {
		return index;
	}

	private static String getEnable() {
		return ResManager.loadKDString("启用", "CHKFormulaStatusEnum_0", "fi-bcm-common", new Object[0]);
	}

	private static String getDisable() {
		return ResManager.loadKDString("禁用", "CHKFormulaStatusEnum_1", "fi-bcm-common", new Object[0]);
	}
}
