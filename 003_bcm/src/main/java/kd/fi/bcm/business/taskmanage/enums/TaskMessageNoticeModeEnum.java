/*
 * Maps message push modes to the string codes "1", "2" and "3".
 */
package kd.fi.bcm.business.taskmanage.enums;

/**
 * 任务消息推送方式枚举
 */
public enum  TaskMessageNoticeModeEnum {

    CLOUDHUB("1"),
    PHONE_MESSAGE("2"),
    EMAIL("3")
    ;
    private final String value;

    TaskMessageNoticeModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Any value other than "1" or "2", including null or empty, resolves to EMAIL.
     */
    public static TaskMessageNoticeModeEnum getModeEnum(String value){
        if("1".equals(value)){
            return CLOUDHUB;
        }else if("2".equals(value)){
            return PHONE_MESSAGE;
        }else {
            return EMAIL;
        }
    }
}
