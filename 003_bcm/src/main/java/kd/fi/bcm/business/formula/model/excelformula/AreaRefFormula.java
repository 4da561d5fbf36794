/*
 * Wraps a rectangular cell area as a formula node. Its readiness check reports whether every cell
 * inside that area has been calculated.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.formula.util.AreaReference;
import kd.fi.bcm.spread.formula.util.CellReference;

public class AreaRefFormula extends NormalFormula implements IReference {

    private AreaReference ref;

    public void setAreaRef(AreaReference areaRef){
        this.ref = areaRef;
    }

    public AreaReference getAreaRef(){
        return this.ref;
    }

    @Override
    public String getName() {
        return "AreaRef";
    }

    @Override
    public String toString() {
        return ref.toString();
    }

    @Override
    public boolean hasCalcAllRefCell(ICalContext ctx) {
        CellReference[] area = ref.getCells();
        // Uses the first and second cells from getCells as inclusive corners and scans row by row,
        // stopping at the first uncalculated cell. For example, corners at row 1 col 2 and row 2
        // col 3 check four cells. If the first corner lies past the second, nothing is checked and
        // the result is true.
        for (int r = area[0].getRow(); r <= area[1].getRow(); r++) {
            for (int c = area[0].getCol(); c <= area[1].getCol(); c++) {
                if (!hasCalcRefCell(ctx, ExcelUtils.xy2Pos(c, r))) {
                    return false;
                }
            }
        }
        return true;
    }
}
