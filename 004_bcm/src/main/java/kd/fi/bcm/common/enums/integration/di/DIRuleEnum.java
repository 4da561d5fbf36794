/*
 * Maps the single-letter codes "s" and "p" to suffix and prefix rules. getEnumByCode scans the
 * constants and returns null for an unknown or null code.
 */
package kd.fi.bcm.common.enums.integration.di;

public enum DIRuleEnum {

    SUFFIX("s"),
    PREFIX("p");

    DIRuleEnum(String code){
        this.code = code;
    }

    private String code;

    public String getCode() {
        return code;
    }

    public static DIRuleEnum getEnumByCode(String code){
        for(DIRuleEnum value : DIRuleEnum.values()){
            if(value.code.equals(code)){
                return value;
            }
        }
        return null;
    }

}
