/*
 * Reports the name XSUMBYAREA and otherwise inherits all behaviour from NormalFormula.
 */
package kd.fi.bcm.business.formula.model;

import kd.fi.bcm.business.formula.model.excelformula.NormalFormula;

public class XSumByAreaFormula extends NormalFormula {
    @Override
    public String getName() {
        return "XSUMBYAREA";
    }
}
