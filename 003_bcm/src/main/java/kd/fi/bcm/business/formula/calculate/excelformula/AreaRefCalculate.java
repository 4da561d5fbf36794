/*
 * Passes the formula's first parameter through unchanged as its value, so an area reference
 * reaches the enclosing formula unevaluated.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * @description 区间引用计算
 */
public class AreaRefCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        f.setValue(f.getParamList().get(0).getParam()); // 把区间引用的参数透出去
    }

}
