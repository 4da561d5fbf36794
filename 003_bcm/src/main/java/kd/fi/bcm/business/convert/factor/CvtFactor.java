/*
 * A factor of a conversion between tables whose kind comes from a CvtFactorEnum given by each
 * subclass, and whose parameters are member strings. It also carries an effective flag.
 */
package kd.fi.bcm.business.convert.factor;

import kd.fi.bcm.common.enums.CvtFactorEnum;

/**
 * description: 表间转换因子，类型由{@link CvtFactorEnum}决定，参数为各维度成员
 */
public abstract class CvtFactor {

    private String[] params;

    /**
     * True from construction until setEffective(false) is called.
     */
    private boolean effective = true;

    public CvtFactor(String[] params) {
        this.params = params;
    }

    public abstract CvtFactorEnum getFactor();

    public String[] getParams() {
        return params;
    }

    public void setParams(String[] params) {
        this.params = params;
    }

    public void setEffective(boolean effective) {
        this.effective = effective;
    }

    /**
     * The factor's name in the formula text, also its key in the express's factor map.
     */
    public String output() {
        // This is the enum constant's name, so two factors of the same kind give the same text.
        return getFactor().name();
    }
}
