/*
 * Evaluates an and formula over two or more arguments. It returns false as soon as one argument's
 * predicate is false, and true only when every argument passes.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;

public class ANDCalculate extends ExcelFormulaCalculate {
    protected void calculateFormula(IFormula f) {
        boolean isTrue = true;
        boolean isFalse = false;
        ParamList pl = f.getParamList();
        if (pl.size() < 2) {
            f.setException(new InvalidParamException(String.format(ResManager.loadKDString("and函数需要至少2个参数，但当前设置仅提供了%d个", "ANDCalculate_0", "fi-bcm-business", new Object[0]), new Object[]{Integer.valueOf(pl.size())})));
            return;
        }
        // Any exception from predicate evaluation, such as an unsupported argument type, is
        // replaced by one message saying the result must be pass or fail.
        try {
            for (ParamItem p : pl) {
                if (!calcPredicateExpr(p)) {
                    f.setValue(Boolean.valueOf(isFalse));
                    return;
                }
            }
            f.setValue(Boolean.valueOf(isTrue));
        } catch (Exception e) {
            f.setException(new InvalidParamException(ResManager.loadKDString("and函数的最终结果必须是“通过“或”不通过”。", "ANDCalculate_1",
                    "fi-bcm-business", new Object[0])));
        }
    }
}
