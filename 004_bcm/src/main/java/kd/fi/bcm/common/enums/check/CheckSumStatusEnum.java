/*
 * Maps the stored status codes "1", "0" and "2" to three data-status constants. Each constant
 * loads its display name through a MultiLangEnumBridge when getName is called, and getEnumByValue
 * turns a stored code back into a constant.
 */
package kd.fi.bcm.common.enums.check;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The enum Check Sum status enum.
 * <p>数据状态</p>
 */
public enum  CheckSumStatusEnum {
    AUTO(new MultiLangEnumBridge("√自动","CheckSumStatusEnum_1", "fi-bcm-common"),"1"),
    MANUAL(new MultiLangEnumBridge("手工","CheckSumStatusEnum_2", "fi-bcm-common"),"0"),
    SUM(new MultiLangEnumBridge("汇总","CheckSumStatusEnum_3", "fi-bcm-common"),"2");

    public String value;
    private MultiLangEnumBridge bridge;

    public String getValue() {
        return value;
    }

    /**返回多语言名称*/
    public String getName() {
        return bridge.loadKDString();
    }

    CheckSumStatusEnum(MultiLangEnumBridge bridge, String value){
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * Scans all constants in order; an unknown code returns null, and so does a null argument,
     * because equals(null) is false.
     */
    public static CheckSumStatusEnum getEnumByValue(String value){
        for (CheckSumStatusEnum en : CheckSumStatusEnum.values()){
            if (en.value.equals(value)){
                return en;
            }
        }
        return null;
    }

}
