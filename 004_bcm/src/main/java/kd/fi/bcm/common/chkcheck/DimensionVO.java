/*
 * Holds a dimension member's id and number; both are set in the constructor, and no setter is
 * shown.
 */
package kd.fi.bcm.common.chkcheck;

/**
 * 维度成员的 id 与编码
 */
public class DimensionVO {
    private long id;
    private String number;

    public DimensionVO(long id, String number) {
        this.id = id;
        this.number = number;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
