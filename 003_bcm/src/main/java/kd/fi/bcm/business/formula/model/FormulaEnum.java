/*
 * Lists the formula kinds, each with a code and a multi-language bridge that holds a default
 * label, a resource key and the fi-bcm-business project. In every constant the code equals the
 * constant name, so name() and getCode() give the same text; the formula models call name().
 * getText delegates to the bridge's loadKDString.
 */
package kd.fi.bcm.business.formula.model;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum FormulaEnum {
    Inv("Inv",new MultiLangEnumBridge("","FormulaEnum_0","fi-bcm-business")),
    Esp("Esp",new MultiLangEnumBridge("","FormulaEnum_1","fi-bcm-business")),
    Bn("Bn",new MultiLangEnumBridge("平衡数","FormulaEnum_2","fi-bcm-business")),
    P("P",new MultiLangEnumBridge("分段函数","FormulaEnum_3","fi-bcm-business")),
    Gev("Gev",new MultiLangEnumBridge("拓展维成员","FormulaEnum_4","fi-bcm-business")),
    Lyv("Lyv",new MultiLangEnumBridge("上年期末数","FormulaEnum_5","fi-bcm-business")),
    Dvb("Dvb",new MultiLangEnumBridge("按占比分配","FormulaEnum_6","fi-bcm-business")),
    Pn("Pn",new MultiLangEnumBridge("期数","FormulaEnum_8","fi-bcm-business")),
    /**
     * Resource keys do not follow declaration order: Mf uses FormulaEnum_7 and Pn uses
     * FormulaEnum_8, so keys must be matched by name, not by position.
     */
    Mf("Mf",new MultiLangEnumBridge("差额项填充","FormulaEnum_7","fi-bcm-business")),
    Desp("Desp",new MultiLangEnumBridge("动态股比","FormulaEnum_9","fi-bcm-business")),
    Getinvper("Getinvper",new MultiLangEnumBridge("股比","FormulaEnum_10","fi-bcm-business")),
    Getinvact("Getinvact",new MultiLangEnumBridge("投资金额","FormulaEnum_11","fi-bcm-business"));
    private final String code;
    private final MultiLangEnumBridge bridge;

    FormulaEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return this.bridge.loadKDString();
    }
}
