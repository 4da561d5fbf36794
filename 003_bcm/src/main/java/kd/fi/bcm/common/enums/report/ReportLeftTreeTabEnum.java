/*
 * Each tab constant carries a fixed string key, returned by getKey.
 */
package kd.fi.bcm.common.enums.report;

/**
 * Tab of the left tree of the report list, passed to the list by its key.
 */
public enum ReportLeftTreeTabEnum {
    ENTITY("entity");

    private final String key;

    ReportLeftTreeTabEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
