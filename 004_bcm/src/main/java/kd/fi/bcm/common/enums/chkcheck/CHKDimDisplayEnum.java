/*
 * Names two dimension-display settings, for report items (1) and formula items (2). Unlike its
 * sibling enums, each localized name is loaded once at class initialisation and then returned
 * unchanged.
 */
package kd.fi.bcm.common.enums.chkcheck;

import kd.bos.dataentity.resource.ResManager;

public enum CHKDimDisplayEnum {
	
	Reportitemdim(ResManager.loadKDString("报表项显示维度设置", "CHKDimDisplayEnum_0", "fi-bcm-common", new Object[0]), 1), 
	FormulaDim (ResManager.loadKDString("公式项维度显示设置", "CHKDimDisplayEnum_1", "fi-bcm-common", new Object[0]), 2);

	private String name;
	
	private int index;
	
	private CHKDimDisplayEnum(String name,int index) {
		this.name=name;
		this.index=index;
	}
	
	public int getIndex() {
		return index;
	}
	
	public String getName() {
		return name;
	}
}
