/*
 * Defines the filter operators a condition can use. Each constant ties a stored code from "1" to
 * "15", an operator fragment with ? bind placeholders or a %s slot, a lowercase number key and a
 * localizable label. Lookups go by code or by number. The three is*CondValue methods sort every
 * operator by how many values it takes: none, one or several.
 */
package kd.fi.bcm.common.enums.integration.di;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum DiConditionEnum {

    EQUALS("1", "=?", "equal", new MultiLangEnumBridge("\u7b49\u4e8e","DiConditionEnum_","fi-bcm-common")),
    NOT_EQUALS("2", "!=?", "not_equal",new MultiLangEnumBridge("\u4e0d\u7b49\u4e8e","DiConditionEnum_","fi-bcm-common")),
    GT("3", ">?", "more", new MultiLangEnumBridge("\u5927\u4e8e","DiConditionEnum_","fi-bcm-common")),
    GTE("4", ">=?", "more_equal", new MultiLangEnumBridge("\u5927\u4e8e\u7b49\u4e8e","DiConditionEnum_","fi-bcm-common")),
    LT("5", "<?", "less", new MultiLangEnumBridge("\u5c0f\u4e8e","DiConditionEnum_","fi-bcm-common")),
    LTE("6", "<=?", "less_equal", new MultiLangEnumBridge("\u5c0f\u4e8e\u7b49\u4e8e","DiConditionEnum_","fi-bcm-common")),
    IN("7", "in(%s)", "in", new MultiLangEnumBridge("\u5728..\u4e2d","DiConditionEnum_","fi-bcm-common")),
    NOT_IN("8", "not in(%s)", "not_in", new MultiLangEnumBridge("\u4e0d\u5728..\u4e2d","DiConditionEnum_","fi-bcm-common")),
    BETWEEN("9", "between ? and ?", "between", new MultiLangEnumBridge("\u5728..\u4e4b\u95f4","DiConditionEnum_","fi-bcm-common")),
    LIKE("10", "like ?", "like", new MultiLangEnumBridge("\u5305\u542b","DiConditionEnum_","fi-bcm-common")),
    NOT_LIKE("11", "not like ?", "not_like", new MultiLangEnumBridge("\u4e0d\u5305\u542b","DiConditionEnum_","fi-bcm-common")),
    LLIKE("12", "like ?", "left", new MultiLangEnumBridge("\u4ee5..\u5f00\u59cb","DiConditionEnum_","fi-bcm-common")),
    RLIKE("13", "like ?", "right", new MultiLangEnumBridge("\u4ee5..\u7ed3\u675f","DiConditionEnum_","fi-bcm-common")),
    NULL("14", "is null", "null", new MultiLangEnumBridge("\u4e3a\u7a7a","DiConditionEnum_","fi-bcm-common")),
    NOT_NULL("15", "is not null", "not_null", new MultiLangEnumBridge("\u4e0d\u4e3a\u7a7a","DiConditionEnum_","fi-bcm-common"));


    DiConditionEnum(String code, String sign,String number, MultiLangEnumBridge name) {
        this.code = code;
        this.sign = sign;
        this.number = number;
        this.name = name;
    }

    private String code;
    /**
     * BETWEEN has two ? binds, IN and NOT_IN have a %s slot for a value list, and NULL and
     * NOT_NULL have none. LIKE, LLIKE and RLIKE all share "like ?", so only the constant or its
     * number tells them apart.
     */
    private String sign;
    /**
     * The number is a lowercase key, separate from the numeric code, and getEnumByNumber resolves
     * it.
     */
    private String number;
    private MultiLangEnumBridge name;

    public String getCode() {
        return code;
    }

    public String getNumber(){
        return this.number;
    }

    /**
     * Scans in declaration order and calls equals on the stored code, so a null or unknown code
     * returns null rather than throwing. For example, "9" gives BETWEEN.
     */
    public static DiConditionEnum getEnumByCode(String code) {
        for (DiConditionEnum value : DiConditionEnum.values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Works the same way as getEnumByCode but matches the number key. For example, "left" gives
     * LLIKE, and "LEFT" gives null because the match is case-sensitive.
     */
    public static DiConditionEnum getEnumByNumber(String number){
        for (DiConditionEnum value : DiConditionEnum.values()){
            if (value.number.equals(number)){
                return value;
            }
        }
        return null;
    }

    /**
     * Together, the three predicates split all fifteen constants: exactly one of them is true for
     * each operator.
     */
    public boolean isMultiCondValue() {
        //"between"、"in"、"not_in"
        if (this == DiConditionEnum.BETWEEN || this == DiConditionEnum.IN  || this == DiConditionEnum.NOT_IN ) {
            return true;
        }
        return false;
    }

    /**
     * The result is found by exclusion, so a newly added constant counts as single-valued unless
     * it is also added to one of the other two checks. For example, LIKE is single-valued and NULL
     * is not.
     */
    public boolean isSingleCondValue() {
        // !between、in、not_in && !null、not_null
        return !isMultiCondValue() && this != NULL && this != NOT_NULL;
    }

    public boolean isNonCondValue(){
        return this == NULL || this == NOT_NULL;
    }

    public String getSign() {
        return sign;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }


}
