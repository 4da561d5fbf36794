// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {
    private int regionType;

    public DateTimeProp() {
        propertyType = Date.class;
    }

    public int getRegionType() {
        return regionType;
    }

    public void setRegionType(int regionType) {
        this.regionType = regionType;
    }
}
