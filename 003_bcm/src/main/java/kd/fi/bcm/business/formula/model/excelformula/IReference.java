/*
 * Checks whether the cells an expression references have been calculated. Implementers supply the
 * whole-expression check and can build it from the per-cell default below.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.refrence.CalcQueue;

/**
 * 公式计算时，需要单元格引用计算
 * excel公式计算时，表达式计算先决条件
 **/
@FunctionalInterface
public interface IReference {

    /**
     * 表达式中引用的单元格是否都已计算
     *
     * @return true 表示引用单元格都已计算，false 表示存在未计算的引用单元格
     */
    boolean hasCalcAllRefCell(ICalContext ctx);

    default boolean hasCalcRefCell(ICalContext ctx, String cellName) {
        // A cell counts as pending only when the nested data provider holds a CalcQueue for it
        // whose isHasCalc is false. Any other stored value, including null, counts as calculated.
        Object v = ctx.getNestDataProvider().getOriginal(cellName);

        if (v instanceof CalcQueue) {
            if (!CalcQueue.class.cast(v).isHasCalc()) {
                return false;
            }
        }
        return true;
    }
}
