/*
 * Evaluates the single argument of an abs formula with the calculate engine and stores its
 * absolute value on the formula. If the argument count is not exactly one, or the result is not a
 * number, it records an InvalidParamException instead.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;
import java.math.BigInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;

public class ABSCalculate extends ExcelFormulaCalculate {
    protected void calculateFormula(IFormula f) {
        ParamList pl = f.getParamList();
        if (pl.size() != 1) {
            f.setException(new InvalidParamException(
                    String.format(ResManager.loadKDString("abs函数只能有1个参数，但当前设置了%d个。",
                            "ABSCalculate_0", "fi-bcm-business"), pl.size())));
            return;
        }
        Object param = pl.get(0).getParam();
        Object v;
        // A missing argument counts as zero, so abs of nothing yields 0. Otherwise every NULL in
        // the argument text becomes 0 before the engine evaluates it.
        if (param == null) {
            v = BigDecimal.ZERO;
        } else {
            v = this._ctx.getCalculateService().getCalculateEngine().calculate(param.toString().replace("NULL", "0"));
        }
        if (!(v instanceof Number)) {
            f.setException(new InvalidParamException(
                    ResManager.loadKDString("abs函数里最终结果必须是数字类型。", "ABSCalculate_1",
                            "fi-bcm-business", new Object[0])));
            return;
        }
        // The result keeps the engine's numeric type: BigInteger, Long and Integer each use their
        // own abs, e.g. Integer -7 gives 7. Any other Number is cast to BigDecimal.
        if (v instanceof BigInteger) {
            BigInteger b = (BigInteger) v;
            f.setValue(b.abs());
        } else if (v instanceof Long) {
            Long b = (Long) v;
            f.setValue(Math.abs(b.longValue()));
        } else if (v instanceof Integer) {
            Integer b = (Integer) v;
            f.setValue(Math.abs(b.intValue()));
        } else {
            f.setValue(((BigDecimal) v).abs());
        }
    }
}
