/*
 * Gives a NormalFormula the name AND, taken from its NAME constant, and reports that the formula
 * is supported in Excel.
 */
package kd.fi.bcm.business.formula.model;

import kd.fi.bcm.business.formula.model.excelformula.NormalFormula;

/**
 * AND　公式模型
 *
 */
public class ANDFormula extends NormalFormula {
    public static final String NAME = "AND";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
