// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    private boolean zeroShow = true;

    public DecimalProp() {
        propertyType = BigDecimal.class;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
