/*
 * Classifies variables as system built-in (code "1") or dimension member (code "2").
 */
package kd.fi.bcm.common.enums;

public enum  VariableTypeEnum {
//    @formatter:off
    SYSTEM_IN(new MultiLangEnumBridge("系统内置", "VariableTypeEnum_0", "fi-bcm-common"), "1"),
    DIM_MEMBER(new MultiLangEnumBridge("维度成员", "VariableTypeEnum_1", "fi-bcm-common"), "2");
//    @formatter:on

    private MultiLangEnumBridge typeName;

    private String value;

    VariableTypeEnum(MultiLangEnumBridge title,String value) {
        this.typeName = title;
        this.value = value;
    }

    /**
     * Calls equals on each constant's code, so a null val matches nothing; like any unknown code
     * such as "3", it ends in RuntimeException.
     */
    public static VariableTypeEnum getVariableType(String val){
        for(VariableTypeEnum p : VariableTypeEnum.values()){
            if (p.value.equals(val)){
                return p;
            }
        }
        throw new RuntimeException("error VariableTypeEnum value : "+val);
    }

    public String getValue() {
        return value;
    }
}
