/*
 * One line under an RptAdujstOffset: its own dimension-member map, a direction code, an amount and
 * a description.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Map;

public class RptAdujstOffsetEntry {
    private Map<String, String> dimMembers;
    /**
     * direction is an int code with no check and reads 0 until set.
     */
    private int direction;
    /**
     * value is a long, so it holds whole numbers only and cannot store a fraction.
     */
    private long value;
    private String description;

    public Map<String, String> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(Map<String, String> dimMembers) {
        this.dimMembers = dimMembers;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
