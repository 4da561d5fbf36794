/*
 * Base for text-style spreadsheet functions: calculateFormula checks the argument count against
 * the subclass's bounds, evaluates each argument to a string and stores it in paramMap by
 * position, then calls fillBackValue so the subclass can build the result from those strings. Any
 * failure stops the run before fillBackValue and is set on the formula, whether it is a bad count,
 * an Exception returned as a value or one thrown while evaluating.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.spread.formula.util.AreaReference;

public abstract class TextFormulaCalculate extends ExcelFormulaCalculate {
    /**
     * Maps each argument index to its text form; an argument that evaluates to null gets no entry,
     * so subclasses can find a gap at that index.
     */
    protected Map<Integer, String> paramMap = new HashMap();

    protected void calculateFormula(IFormula f) {
        ParamList paramList = f.getParamList();
        // A null list counts as too few arguments, so the minimum check has to come before any
        // size-based work.
        if (paramList == null || paramList.size() < getMinParamSize()) {
            f.setException(new KDBizException(String.format(ResManager.loadKDString("参数不允许少于%s个!", "TextFormulaCalculate_3", "fi-bcm-business"), getMinParamSize())));
            return;
        }
        if (paramList.size() > getMaxParamSize()) {
            f.setException(new KDBizException(String.format(ResManager.loadKDString("参数不允许超过%s个!", "TextFormulaCalculate_1", "fi-bcm-business"), getMaxParamSize())));
            return;
        }
        try {
            for (int i = 0; i < paramList.size(); i++) {
                ParamItem paramItem = paramList.get(i);
                Object param = calcExpr(paramItem);
                if (param != null) {
                    if ((param instanceof Exception)) {
                        f.setException((Exception) param);
                        return;
                    }
                    if ((param instanceof Number)) {
                        // Only numbers with a decimal point are normalized: 1.50 becomes "1.5" and
                        // 2.0 becomes "2", while 3 stays "3".
                        if (param.toString().contains(".")) {
                            param = new BigDecimal(param.toString()).stripTrailingZeros().toPlainString();
                        }
                    }
                    this.paramMap.put(Integer.valueOf(i), param.toString());
                }
            }
        } catch (Exception e) {
            f.setException(e);
            return;
        }
        fillBackValue(f);
    }

    protected Object calcExpr(Object exprParam) {
        Object param = ((ParamItem) exprParam).getParam();
        // Area references come back as an Exception value rather than being thrown, and
        // calculateFormula turns that value into the formula's error.
        if ((param instanceof AreaReference)) {
            return calcAreaRef((AreaReference) param);
        }
        if ((param instanceof Number)) {
            return new BigDecimal(param.toString());
        }
        if ((param instanceof String)) {
            return param.toString();
        }
        return super.calcExpr(exprParam);
    }

    protected Object calcAreaRef(AreaReference param) {
        return new KDBizException(ResManager.loadKDString("参数不支持选择区域", "TextFormulaCalculate_4", "fi-bcm-business"));
    }

    protected abstract void fillBackValue(IFormula paramIFormula);

    protected abstract int getMaxParamSize();

    protected abstract int getMinParamSize();
}
