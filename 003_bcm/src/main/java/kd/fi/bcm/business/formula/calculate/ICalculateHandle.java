/*
 * Two-step contract for formula calculators: initEvn takes a calculation context and a formula
 * list, and calculate performs the calculation.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.List;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;

public interface ICalculateHandle<T> {
    /**
     * 初始化环境
     */
    public void initEvn(ICalContext context, List<T> formulas);

    /**
     * 计算
     */
    public void calculate();

}
