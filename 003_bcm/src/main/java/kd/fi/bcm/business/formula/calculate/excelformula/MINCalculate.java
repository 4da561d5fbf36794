/*
 * Finds the smallest numeric value across a min formula's arguments. calcExpr reduces each
 * argument, whether a number, an area of cells or an expression, to a BigDecimal or null.
 * Non-numeric values are left out, so the result is null when nothing numeric is found. Any
 * evaluation exception stops the loop and is stored on the formula in place of a value.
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

public class MINCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        // A null or empty parameter list is rejected before any argument is evaluated.
        if (CollectionUtils.isEmpty(f.getParamList())) {
            f.setException(new KDBizException(ResManager.loadKDString("参数不允许为空!", "MINCalculate_1",
                    "fi-bcm-business", new Object[0])));
            return;
        }
        BigDecimal minimum = null;
        try {
            // Each argument's BigDecimal is folded into the running minimum. A null result is
            // passed over.
            for (ParamItem paramItem : f.getParamList()) {
                minimum = getMinimum(minimum, (BigDecimal) calcExpr(paramItem));
            }
        } catch (Exception e) {
            f.setException(e);
            return;
        }
        f.setValue(minimum);
    }


    @Override
    protected Object calcExpr(Object exprParam) {
        Object param = ((ParamItem) exprParam).getParam();
        // Scans the area one row at a time between its two corner cells, keeping only Number
        // values. Text and other values are ignored, and a reversed or number-free area yields
        // null.
        if (param instanceof AreaReference) {
            BigDecimal minimum = null;
            CellReference[] area = ((AreaReference) param).getCells();
            Object v = null;
            String cellName = "";
            for (int r = area[0].getRow(); r <= area[1].getRow(); r++) {
                for (int c = area[0].getCol(); c <= area[1].getCol(); c++) {
                    cellName = ExcelUtils.xy2Pos(c, r);
                    v = getRefValue(cellName, new ParamItem(cellName));
                    if (v instanceof Number) {
                        BigDecimal current = new BigDecimal(FelCalculateEngine.formatNumberString(v));
                        minimum = getMinimum(minimum, current);
                    }
                }
            }
            return minimum;
        } else if (param instanceof Number) {
            return new BigDecimal(param.toString());
        }

        // Anything else goes to the inherited evaluation. Only a numeric result is kept, rebuilt
        // as a BigDecimal from FelCalculateEngine.formatNumberString; strings and null give null.
        Object result = super.calcExpr(exprParam);
        if (result instanceof Number) {
            return new BigDecimal(FelCalculateEngine.formatNumberString(result));
        }
        return null;

    }

    /**
     * A null minimum takes current, and a null current keeps the minimum. For example, (null,4)
     * gives 4, (4,null) gives 4 and (4,-2) gives -2.
     */
    private static BigDecimal getMinimum(BigDecimal minimum, BigDecimal current) {
        if (minimum == null) {
            minimum = current;
        } else if (current != null && current.compareTo(minimum) < 0) {
            minimum = current;
        }
        return minimum;
    }
}
