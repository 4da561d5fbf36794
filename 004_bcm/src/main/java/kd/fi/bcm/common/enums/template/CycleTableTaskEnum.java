/*
 * Three template states, each keyed by a string code from "0" to "2". Each state's display name is
 * resolved through its bridge only when getName is called.
 */
package kd.fi.bcm.common.enums.template;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 循环表任务状态的模板的状态枚举
 */
public enum CycleTableTaskEnum {

    SUBMITANDREJECT("0", new MultiLangEnumBridge("无", "CycleTableTaskEnum_0", "fi-bcm-common")),
    ONLYSUBMIT("1", new MultiLangEnumBridge("报表任务", "CycleTableTaskEnum_1", "fi-bcm-common")),
    ONLYREJECT("2", new MultiLangEnumBridge("合并任务", "CycleTableTaskEnum_2", "fi-bcm-common"));
    private String code;
    private MultiLangEnumBridge bridge;
    
    private CycleTableTaskEnum(String code, MultiLangEnumBridge bridge) {
    	this.code = code;
    	this.bridge = bridge;
    }

	/**
	 * Linear scan over the constants. A null code or a code that matches none returns null; for
	 * example "3" gives null and "1" gives ONLYSUBMIT's name.
	 */
	public static String getName(String code) {
        if (code == null) {
            return null;
        }
        for (CycleTableTaskEnum se : CycleTableTaskEnum.values()) {
            if (code.equals(se.getCode())) {
                return se.getName();
            }
        }
        return null;
    }
    
    public String getCode() {
        return code;
    }

    public String getName() {
    	return bridge.loadKDString();
    }

}
