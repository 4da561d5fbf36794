/*
 * Defines ten filter operators, each pairing a string code from "1" to "10", in declaration order,
 * with a multi-language display label. Callers store or exchange the code and show the label
 * through getName.
 */
package kd.fi.bcm.business.integrationnew.enums;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum ExFilterEnum {
    /**
     * The codes are strings, not integers, so "10" sorts before "2" in any plain string comparison
     * of codes.
     */
    CONTAIN("1", new MultiLangEnumBridge("包含", "ExFilterEnum_0", "fi-bcm-business")),
    NOT_CONTAIN("2", new MultiLangEnumBridge("不包含", "ExFilterEnum_1","fi-bcm-business")),
    EQUAL("3", new MultiLangEnumBridge("等于", "ExFilterEnum_2","fi-bcm-business")),
    NOT_EQUAL("4", new MultiLangEnumBridge("不等于", "ExFilterEnum_3","fi-bcm-business")),
    STARTWITH("5", new MultiLangEnumBridge("以...开头", "ExFilterEnum_4","fi-bcm-business")),
    ENDWITH("6", new MultiLangEnumBridge("以...结尾", "ExFilterEnum_5","fi-bcm-business")),
    NULL("7", new MultiLangEnumBridge("为空", "ExFilterEnum_6","fi-bcm-business")),
    NOT_NULL("8", new MultiLangEnumBridge("不为空", "ExFilterEnum_7","fi-bcm-business")),
    GREATER_THAN("9", new MultiLangEnumBridge("大于", "ExFilterEnum_8","fi-bcm-business")),
    LESS_THAN("10", new MultiLangEnumBridge("小于", "ExFilterEnum_9","fi-bcm-business"));

    private String code = null;

    private MultiLangEnumBridge bridge = null;
    ExFilterEnum(String code, MultiLangEnumBridge bridge){
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * The label is not cached in the enum; each call asks the bridge to load the text again.
     */
    public String getName(){
        return bridge.loadKDString();
    }
}
