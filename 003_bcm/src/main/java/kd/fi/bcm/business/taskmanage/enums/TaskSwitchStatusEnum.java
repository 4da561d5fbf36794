/*
 * Converts a stored enable flag into ENABLE or DISABLE.
 */
package kd.fi.bcm.business.taskmanage.enums;

public enum TaskSwitchStatusEnum {
    ENABLE("1"), DISABLE("0");


    private final String value;

    TaskSwitchStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Only "1" enables. Null or any other value, not only "0", yields DISABLE.
     */
    public static TaskSwitchStatusEnum getStatusEnum(String statusValue) {
        if ("1".equals(statusValue)) {
            return ENABLE;
        }
        return DISABLE;
    }
}
