/*
 * Classifies adjustment entries into types, each with a value, a localized name, a list of entry
 * numbers and the form id used to edit them. Lookup by value or by entry number scans constants in
 * declaration order and returns the first match, throwing RuntimeException when none matches.
 */
package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 分录调整类型枚举类
 *
 */
public enum AdjustTypeEnum {

    RPT("rpt", new MultiLangEnumBridge("折算调整后", "AdjustTypeEnum_3", "fi-bcm-common"), Arrays.asList("IRpt", "RAdj"), "bcm_rptadjustdraft_adjust"),
    ERPT("erpt", new MultiLangEnumBridge("报表调整前", "AdjustTypeEnum_4", "fi-bcm-common"), Arrays.asList("EIRpt", "ERAdj"), "bcm_rptadjustdraft_adjust"),
    RPTLEAF("rptleaf", new MultiLangEnumBridge("报表调整", "AdjustTypeEnum_0", "fi-bcm-common"), Collections.singletonList("IRpt"), "bcm_rptadjustdraft_adjust"),
    RPTNOLEAF("rptnoleaf", new MultiLangEnumBridge("报表调整", "AdjustTypeEnum_0", "fi-bcm-common"), Arrays.asList("DADJ", "DEJE"), "bcm_rptadjustdraft_adjust"),
    ADJUST("adjust", new MultiLangEnumBridge("合并调整", "AdjustTypeEnum_1", "fi-bcm-common"), Arrays.asList("ADJ", "CCADJ", "CADJ", "EJE"), "bcm_rptadjustdraft_merge"),
    ELIM("elim", new MultiLangEnumBridge("合并抵销", "AdjustTypeEnum_2", "fi-bcm-common"), Arrays.asList("EICA", "EIT", "EOE", "ECF", "EOther"), "bcm_rptadjustdraft_offset"),
    /**
     * ELIMONLY shares the value "elim" with ELIM, so getAdjustTypeByVal("elim") always returns
     * ELIM and never ELIMONLY.
     */
    ELIMONLY("elim", new MultiLangEnumBridge("合并抵销", "AdjustTypeEnum_2", "fi-bcm-common"), Collections.singletonList("EJE"), "bcm_rptadjustdraft_offset");
    private String value;
    private String name;
    private List<String> numbers;
    private String formId;
    private MultiLangEnumBridge bridge;

    AdjustTypeEnum(String value, MultiLangEnumBridge bridge, List<String> numbers, String formId) {
        this.value = value;
        this.bridge = bridge;
        this.numbers = numbers;
        this.formId = formId;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public List<String> getNumbers() {
        return numbers;
    }

    public String getFormId() {
        return formId;
    }

    /**
     * A null or unknown value matches no constant and reaches the exception, because equals is
     * called on the constant's value.
     */
    public static AdjustTypeEnum getAdjustTypeByVal(String value) {
        for (AdjustTypeEnum p : AdjustTypeEnum.values()) {
            if (p.getValue().equals(value)) {
                return p;
            }
        }
        throw new RuntimeException("error permEnum value : " + value);
    }

    /**
     * Only the part before the first semicolon is matched: "EJE;x" gives "EJE", which ADJUST lists
     * before ELIMONLY, so ADJUST is returned; likewise "IRpt" resolves to RPT, not RPTLEAF. An
     * empty string matches nothing and throws, and a null number throws NullPointerException.
     */
    public static AdjustTypeEnum getValueByNumber(String number) {
        for (AdjustTypeEnum p : AdjustTypeEnum.values()) {
            String[] numbers = number.split(";");
            if (p.getNumbers().contains(numbers[0])) {
                return p;
            }
        }
        throw new RuntimeException("error number value : " + number);
    }
}
