/*
 * Names a NormalFormula "CURRYEAR"; every other behaviour comes from NormalFormula.
 */
package kd.fi.bcm.business.formula.model;

import kd.fi.bcm.business.formula.model.excelformula.NormalFormula;

/**
 * 取当前期间或年份
 *
 */
public class CURRYEARFormula extends NormalFormula {

    @Override
    public String getName() {
        return "CURRYEAR";
    }
}
