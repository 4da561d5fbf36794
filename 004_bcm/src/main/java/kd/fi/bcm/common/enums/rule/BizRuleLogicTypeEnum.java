/*
 * Translates a logic unit's kind between its English type name and its string code. Each direction
 * scans values() and falls back to CALCULATE's type or code when nothing matches.
 */
package kd.fi.bcm.common.enums.rule;

/**
 * @describtion 逻辑单元类型
 */
public enum BizRuleLogicTypeEnum {
    CALCULATE("Calculate", "1"), COPY("Copy", "2"),CLEAR("Clear","3");

    private String type;
    private String code;

    BizRuleLogicTypeEnum(String type, String code) {
        this.type = type;
        this.code = code;
    }

    public String getType() {
        return type;
    }
    public String getCode() {
        return code;
    }
    public static String getTypeByCode(String code){
        for(BizRuleLogicTypeEnum value : BizRuleLogicTypeEnum.values()){
            // The stored code is the receiver of equals, so a null argument is tolerated:
            // getTypeByCode(null) and getTypeByCode("9") both give "Calculate".
            if(value.code.equals(code)){
               return  value.type;
            }
        }
        return CALCULATE.type;
    }
    public static String getCodeByType(String type){
        for(BizRuleLogicTypeEnum value : BizRuleLogicTypeEnum.values()){
            // The match is exact and case-sensitive, so getCodeByType("copy") returns the fallback
            // "1", not COPY's "2".
            if(value.type.equals(type)){
                return  value.code;
            }
        }
        return CALCULATE.code;
    }
}
