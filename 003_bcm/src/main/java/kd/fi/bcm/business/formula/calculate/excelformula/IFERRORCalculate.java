/*
 * Evaluates IFERROR, which needs exactly two arguments. The first argument is evaluated and
 * returned, unless the result is an Exception object; in that case the second argument is
 * evaluated and returned.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;

public class IFERRORCalculate extends ExcelFormulaCalculate {
    protected void calculateFormula(IFormula f) {
        ParamList pl = f.getParamList();
        if (pl.size() != 2) {
            f.setException(new InvalidParamException(String.format(ResManager.loadKDString("IFERROR函数需要2个参数，但当前设置仅提供了%1$s个",
                    "IFERRORCalculate_0", "fi-bcm-business", new Object[0]), new Object[]{Integer.valueOf(pl.size())})));
            return;
        }
        Object b = calcExpr(pl.get(0));
        if ((b instanceof Exception)) {
            f.setValue(calcExpr(pl.get(1)));
            return;
        }
        f.setValue(b);
    }

    /**
     * Returns true so that predicate evaluation in this calculator reads an Exception parameter as
     * false rather than throwing.
     */
    public boolean calcErrorDefaultHandle() {
        return true;
    }
}
