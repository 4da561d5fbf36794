/*
 * Codes four check result types 1 to 4: pass, fail, fail without blocking reporting, and forced
 * pass. Each is paired with a MultiLangEnumBridge label key. getIndex exposes only the numeric
 * code.
 */
package kd.fi.bcm.common.enums.chkcheck;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The enum ChkResultTypeEnum.
 */
public enum  ChkResultTypeEnum {

    PASS(new MultiLangEnumBridge("通过","ChkResultTypeEnum_0", "fi-bcm-common"), 1),
    UNPASS(new MultiLangEnumBridge("不通过","ChkResultTypeEnum_1", "fi-bcm-common"), 2),
    UNPASSBUTNOTEFFECT(new MultiLangEnumBridge("不通过（不影响上报）","ChkResultTypeEnum_2", "fi-bcm-common"), 3),
    FORCEPASS(new MultiLangEnumBridge("强制通过","ChkResultTypeEnum_3", "fi-bcm-common"),4);

    private String name;
    private int index;
    private MultiLangEnumBridge bridge;

    private ChkResultTypeEnum(MultiLangEnumBridge bridge, int index) {
        this.bridge = bridge;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
