/*
 * Finds the largest numeric value across a max formula's arguments. calcExpr reduces each
 * argument, whether a number, an area of cells or an expression, to a BigDecimal or null.
 * Non-numeric values add nothing, so the result is null when no argument yields a number. The
 * first exception during evaluation becomes the formula's exception, and then no value is set.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.FelCalculateEngine;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.formula.util.AreaReference;
import kd.fi.bcm.spread.formula.util.CellReference;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description max函数计算: max(数值1,数值2, ... 数值N) eg: max(mynumberrange,50,8)
 * 参数应至少为1个
 */
public class MAXCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        if (CollectionUtils.isEmpty(f.getParamList())) {
            f.setException(new KDBizException(ResManager.loadKDString("参数不允许为空!", "MAXCalculate_1",
                    "fi-bcm-business", new Object[0])));
            return;
        }
        BigDecimal maximum = null;
        try {
            // Each argument is folded into the running maximum. A null from calcExpr leaves the
            // maximum unchanged.
            for (ParamItem paramItem : f.getParamList()) {
                maximum = getMaximum(maximum, (BigDecimal) calcExpr(paramItem));
            }
        } catch (Exception e) {
            f.setException(e);
            return;
        }
        f.setValue(maximum);
    }


    @Override
    protected Object calcExpr(Object exprParam) {
        Object param = ((ParamItem) exprParam).getParam();
        // Visits the area's cells row by row from the first corner to the second. Only Number
        // values count, so text and other values are ignored, and an area without numbers yields
        // null.
        if (param instanceof AreaReference) {
            BigDecimal maximum = null;
            CellReference[] area = ((AreaReference) param).getCells();
            Object v = null;
            String cellName = "";
            for (int r = area[0].getRow(); r <= area[1].getRow(); r++) {
                for (int c = area[0].getCol(); c <= area[1].getCol(); c++) {
                    cellName = ExcelUtils.xy2Pos(c, r);
                    v = getRefValue(cellName, new ParamItem(cellName));
                    if (v instanceof Number) {
                        BigDecimal current = new BigDecimal(FelCalculateEngine.formatNumberString(v));
                        maximum = getMaximum(maximum, current);
                    }
                }
            }
            return maximum;
        } else if (param instanceof Number) {
            return new BigDecimal(param.toString());
        }

        // Other parameters use the inherited evaluation. A numeric result goes through
        // FelCalculateEngine.formatNumberString before it becomes a BigDecimal. Anything else,
        // such as a string or null, gives null.
        Object result = super.calcExpr(exprParam);
        if (result instanceof Number) {
            return new BigDecimal(FelCalculateEngine.formatNumberString(result));
        }
        return null;

    }

    /**
     * Handles nulls on both sides: a null maximum takes current, and a null current keeps the
     * maximum. For example, (null,3) gives 3, (3,null) gives 3 and (3,7) gives 7.
     */
    private static BigDecimal getMaximum(BigDecimal maximum, BigDecimal current) {
        if (maximum == null) {
            maximum = current;
        } else if (current != null && current.compareTo(maximum) > 0) {
            maximum = current;
        }
        return maximum;
    }

}
