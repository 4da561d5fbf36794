/*
 * Lists the currency translation rules an account can use, each with a localized name, a rule
 * number "0" to "14" and a CVT formula string. getExchangeEnumByIndex resolves either the stored
 * rule number or the constant's name. getCvtFactor supplies the formula text for direct data
 * retrieval, and NONE and ONE carry an empty formula.
 */
package kd.fi.bcm.common.enums;

/**
 * 科目取值规则枚举值
 * bridge:显示文本
 * index:取数规则编号
 * cvtFactor:数据直取公式
 *
 */
public enum ExchangeEnum{

    NONE(new MultiLangEnumBridge("不折算","ExchangeEnum_0","fi-bcm-common"), "0",""),
    TERMINAL(new MultiLangEnumBridge("期末汇率","ExchangeEnum_1","fi-bcm-common"), "1","CVT(\"exchange@ClosingRate\")"),
    AVERAGE(new MultiLangEnumBridge("平均汇率","ExchangeEnum_2","fi-bcm-common"), "2","CVT(\"exchange@AverageRate\")"),
    CUSTOM(new MultiLangEnumBridge("自定义汇率","ExchangeEnum_3","fi-bcm-common"), "3","CVT(\"exchange@UserdefinedRate\")"),
    ONE(new MultiLangEnumBridge("汇率为1","ExchangeEnum_4","fi-bcm-common"), "4",""),
    UserdefinedRate1(new MultiLangEnumBridge("自定义汇率1","ExchangeEnum_5","fi-bcm-common"),"5","CVT(\"exchange@UserdefinedRate1\")"),
    UserdefinedRate2(new MultiLangEnumBridge("自定义汇率2","ExchangeEnum_6","fi-bcm-common"),"6","CVT(\"exchange@UserdefinedRate2\")"),
    UserdefinedRate3(new MultiLangEnumBridge("自定义汇率3","ExchangeEnum_7","fi-bcm-common"),"7","CVT(\"exchange@UserdefinedRate3\")"),
    UserdefinedRate4(new MultiLangEnumBridge("自定义汇率4","ExchangeEnum_8","fi-bcm-common"),"8","CVT(\"exchange@UserdefinedRate4\")"),
    UserdefinedRate5(new MultiLangEnumBridge("自定义汇率5","ExchangeEnum_9","fi-bcm-common"),"9","CVT(\"exchange@UserdefinedRate5\")"),
    UserdefinedRate6(new MultiLangEnumBridge("自定义汇率6","ExchangeEnum_10","fi-bcm-common"),"10","CVT(\"exchange@UserdefinedRate6\")"),
    UserdefinedRate7(new MultiLangEnumBridge("自定义汇率7","ExchangeEnum_11","fi-bcm-common"),"11","CVT(\"exchange@UserdefinedRate7\")"),
    UserdefinedRate8(new MultiLangEnumBridge("自定义汇率8","ExchangeEnum_12","fi-bcm-common"),"12","CVT(\"exchange@UserdefinedRate8\")"),
    UserdefinedRate9(new MultiLangEnumBridge("自定义汇率9","ExchangeEnum_13","fi-bcm-common"),"13","CVT(\"exchange@UserdefinedRate9\")"),
    UserdefinedRate10(new MultiLangEnumBridge("自定义汇率10","ExchangeEnum_14","fi-bcm-common"),"14","CVT(\"exchange@UserdefinedRate10\")");


    private ExchangeEnum(MultiLangEnumBridge bridge, String index, String cvtFactor){
        this.bridge = bridge;
        this.index = index;
        this.cvtFactor = cvtFactor;
    }

    /**
     * The rule number as stored. Each one is distinct, so the first pass of getExchangeEnumByIndex
     * has at most one match.
     */
    public final String index;

    /**
     * Formula text such as CVT("exchange@ClosingRate"), or an empty string for NONE and ONE.
     */
    public final String cvtFactor;

    private MultiLangEnumBridge bridge;

    public String getName() {
        return bridge.loadKDString();
    }

    public String getOIndex() { return index; }

    public String getCvtFactor() {return cvtFactor;}

    /**
     * 通过取数规则编号或枚举名返回对应枚举值
     */
    public static ExchangeEnum getExchangeEnumByIndex(String idx) {
        // Makes two passes, rule numbers first and then enum names, so "1" and "TERMINAL" both
        // give TERMINAL. Name matching is case-sensitive.
        ExchangeEnum[] values = values();
        for (ExchangeEnum singleValue :values) {
            if (singleValue.getOIndex().equals(idx))
                return singleValue;

        }
        for (ExchangeEnum singleValue :values) {
            if (singleValue.name().equals(idx))
                return singleValue;

        }
        // A value that matches neither pass, including null, returns null rather than throwing, so
        // callers must check the result.
        return null;
    }
}
