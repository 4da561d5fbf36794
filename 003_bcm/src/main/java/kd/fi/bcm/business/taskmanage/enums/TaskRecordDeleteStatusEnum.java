/*
 * Converts a task record's stored delete flag between its string value and NOT_DELETE or DELETE.
 */
package kd.fi.bcm.business.taskmanage.enums;

public enum TaskRecordDeleteStatusEnum {

    NOT_DELETE("0"), DELETE("1");

    private final String value;

    TaskRecordDeleteStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Only exactly "1" gives DELETE. Null, empty or any other value falls back to NOT_DELETE.
     */
    public static TaskRecordDeleteStatusEnum getStatusEnum(String statusValue) {
        if ("1".equals(statusValue)) {
            return DELETE;
        }
        return NOT_DELETE;
    }
}
