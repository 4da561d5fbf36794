/*
 * Holds one dimension member id with its range scope and an optional long number; the constructor
 * sets only id and scope, so longNumber stays null until its setter is called.
 */
package kd.fi.bcm.business.invest.changecase;

import kd.fi.bcm.common.enums.RangeEnum;

public class DimScope {
    private long memId;
    private RangeEnum scope;
    private String longNumber;

    public DimScope(long memId, RangeEnum scope) {
        this.memId = memId;
        this.scope = scope;
    }

    public DimScope() {
    }

    public long getMemId() {
        return memId;
    }

    public void setMemId(long memId) {
        this.memId = memId;
    }

    public RangeEnum getScope() {
        return scope;
    }

    /**
     * Matches scopeV against each RangeEnum value and keeps the first match; a value with no match
     * leaves the existing scope unchanged.
     */
    public void setScope(int scopeV) {
        RangeEnum[] rangeEnums = RangeEnum.values();
        for (RangeEnum rangeEnum : rangeEnums) {
            if(rangeEnum.getValue() == scopeV ){
                this.scope = rangeEnum;
                break;
            }
        }
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }
}
