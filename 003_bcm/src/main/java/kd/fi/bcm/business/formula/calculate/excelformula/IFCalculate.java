/*
 * Evaluates an IF formula that has exactly three arguments. The first argument's predicate picks
 * the second or third argument, and that argument's evaluated value is stored on the formula.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;

public class IFCalculate extends ExcelFormulaCalculate {
    protected void calculateFormula(IFormula f) {
        ParamList pl = f.getParamList();
        if (pl.size() != 3) {
            f.setException(new InvalidParamException(String.format(ResManager.loadKDString("IF函数需要3个参数，但当前设置仅提供了%d个", "IFCalculate_0", "fi-bcm-business", new Object[0]), new Object[]{Integer.valueOf(pl.size())})));


            return;
        }
        Object param = pl.get(0).getParam();
        // If the condition carries an error and its text contains REF, the true branch is taken
        // instead of failing. Any other condition error becomes the formula's exception.
        if ((pl.get(0).getErrorMsg() != null) && (pl.get(0).getParam().toString().contains("REF"))) {
            getValue(pl, f, 1);
            return;
        }

        if (pl.get(0).getErrorMsg() != null) {
            f.setException(new KDBizException(pl.get(0).getErrorMsg().toString()));
            return;
        }

        boolean b = calcPredicateExpr(param);
        // A true condition selects index 1 and a false one index 2, e.g. a condition of 0 picks
        // the third argument.
        int i = b ? 1 : 2;
        getValue(pl, f, i);
    }

    private void getValue(ParamList pl, IFormula f, int i) {
        if (pl.get(i).getErrorMsg() != null) {
            f.setException(new KDBizException(pl.get(i).getErrorMsg().toString()));
            return;
        }
        // Any exception left from earlier is cleared so the chosen branch's value replaces it. A
        // branch that carries its own error message fails the formula instead.
        if (f.hasException()) {
            f.setException(null);
        }
        f.setValue(calcExpr(pl.get(i)));
    }

    /**
     * A number becomes a BigDecimal through its text, e.g. Integer 5 gives 5, and a string is
     * returned as is. Other parameters use the inherited evaluation.
     */
    protected Object calcExpr(Object exprParam) {
        Object param = ((ParamItem) exprParam).getParam();
        if ((param instanceof Number)) {
            return new BigDecimal(param.toString());
        }
        if ((param instanceof String)) {
            return param.toString();
        }
        return super.calcExpr(exprParam);
    }
}
