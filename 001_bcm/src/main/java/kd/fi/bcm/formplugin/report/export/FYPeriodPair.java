package kd.fi.bcm.formplugin.report.export;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Holds two DynamicObjects, fy and period. They are set and read separately and both start null.
 */
public class FYPeriodPair {
    private DynamicObject fy;
    private DynamicObject period;

    public DynamicObject getFy() {
        return fy;
    }

    public void setFy(DynamicObject fy) {
        this.fy = fy;
    }

    public DynamicObject getPeriod() {
        return period;
    }

    public void setPeriod(DynamicObject period) {
        this.period = period;
    }
}
