/*
 * Converts a task record's stored start-mode value into RIGHT_NOW, SCHEDULE_PLAN or MANUAL.
 */
package kd.fi.bcm.business.taskmanage.enums;

import kd.bos.util.StringUtils;

public enum TaskRecordStartModeEnum {

    RIGHT_NOW("1"), SCHEDULE_PLAN("2"), MANUAL("3");

    private final String value;

    TaskRecordStartModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }


    /**
     * Null or empty counts as RIGHT_NOW, the same as "1". "2" gives SCHEDULE_PLAN, and any other
     * value, e.g. "9", becomes MANUAL.
     */
    public static TaskRecordStartModeEnum getModeEnum(String modeValue) {
        if (StringUtils.isEmpty(modeValue) || "1".equals(modeValue)) {
            return RIGHT_NOW;
        }
        if ("2".equals(modeValue)) {
            return SCHEDULE_PLAN;
        }
        return MANUAL;
    }
}
