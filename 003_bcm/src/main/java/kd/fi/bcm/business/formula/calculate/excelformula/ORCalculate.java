/*
 * Evaluates the logical OR of two or more predicate parameters, storing Boolean true as soon as
 * one of them passes and false when none do. Later parameters are not evaluated after the first
 * true one. Any failure while evaluating a predicate is replaced by a single generic error saying
 * the result must be pass or fail.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;

public class ORCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        boolean isTrue = true;
        boolean isFalse = false;
        ParamList pl = f.getParamList();
        if (pl.size() < 2) {
            f.setException(new InvalidParamException(String.format(ResManager.loadKDString("or函数需要至少2个参数，但当前设置仅提供了%d个", "ORCalculate_0", "fi-bcm-business", new Object[0]), pl.size())));
            return;
        }
        try {
            for (ParamItem p : pl) {
                if (calcPredicateExpr(p)) {
                    f.setValue(isTrue);
                    return;
                }
            }
            f.setValue(isFalse);
        } catch (Exception e) {
            f.setException(new InvalidParamException(ResManager.loadKDString("or函数的最终结果必须是“通过“或”不通过”。", "ORCalculate_1", "fi-bcm-business", new Object[0])));
            return;
        }
    }
}
