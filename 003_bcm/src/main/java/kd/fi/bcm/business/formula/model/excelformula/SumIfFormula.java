/*
 * Names the SUMIF function and handles its first and third parameters itself. Other parameters are
 * left to the caller.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;

public class SumIfFormula extends NormalFormula {

    @Override
    public String getName() {
        return "SUMIF";
    }

    @Override
    public boolean hasHandleParamItemBySelf(ParamItem p, int pIndex) {
        // Indexes 0 and 2 always report handled, and only a ReferenceExpr is rewritten. For
        // example, a reference at row 3 col 4 becomes the one-cell area from (3,4) to (3,4).
        if(pIndex == 0 || pIndex == 2){
            if(p.getParam() instanceof ReferenceExpr) {
                ReferenceExpr r = (ReferenceExpr)p.getParam();
                AreaExpr a = new AreaExpr(r.getRow(), r.getCol(), r.getRow(), r.getCol());
                p.fixParam(a);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }

}
