/*
 * A yes/no flag stored as a string value, along with the script literal to emit for it; note that
 * YES is "2" and NO is "1".
 */
package kd.fi.bcm.common.enums.rule;

import kd.bos.exception.KDBizException;

/**
 * 是 否
 */
public enum YesOrNoEnum {

    YES("2", "true"),
    NO("1", "false");

    private String value;
    private String jsScript;

    YesOrNoEnum(String value, String jsScript){
        this.value = value;
        this.jsScript = jsScript;
    }

    public String getValue() {
        return value;
    }

    public String getJsScript() {
        return jsScript;
    }

    public static YesOrNoEnum getEnumByValue(String value){
        YesOrNoEnum[] values = YesOrNoEnum.values();
        for(YesOrNoEnum yesOrNoEnum : values){
            if(yesOrNoEnum.value.equals(value)){
                return yesOrNoEnum ;
            }
        }
        // Unknown or null values throw KDBizException instead of defaulting; for example,
        // getEnumByValue("0") fails.
        throw new KDBizException(String.format("unknonw value[%s] in YesOrNoEnum",value));
    }

}
