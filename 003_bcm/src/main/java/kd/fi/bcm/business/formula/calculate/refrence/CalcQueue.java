/*
 * Groups the formulas of one expression by calculation level and hands them out one level at a
 * time, highest first, so that nested formulas come before the formulas that use them. setHasCalc
 * then evaluates the whole expression through the context's engine. setCycleRefrenceCalcException
 * instead marks the remaining groups as failed when a reference cycle stops the chain.
 */
package kd.fi.bcm.business.formula.calculate.refrence;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.excelformula.IReference;
import kd.fi.bcm.common.util.ToStringHelper;

public class CalcQueue {

    /**
     * 已计算标识，完成计算后置为true
     */
    private boolean hasCalc = false;
    /**
     * 当前calcqueue 计算表达式，完成计算后生成计算结果
     */
    private ExpressStatus es;
    /**
     * 结果值,如果当前表达式异常，值为异常信息
     */
    private Object value = null;

    /**
     * 当前待计算层级，从最高层级开始递减，-1表示已无待计算层级
     */
    private int currentCalcLevel = -1;

    public int getCurrentCalcLevel() {
        return currentCalcLevel;
    }

    /**
     * The comparator reverses integer order, so firstKey() is the highest level; for example,
     * levels {0,1,2} are iterated as 2, 1, 0.
     */
    private TreeMap<Integer, List<IFormula>> levelSort = new TreeMap<>(
        (f1, f2) -> f2.intValue() - f1.intValue());
    private ICalContext ctx;

    /**
     * Formulas that share a level go into one list in input order; with no formulas the queue
     * starts at -1 and never yields a group.
     */
    public CalcQueue(ExpressStatus es, List<IFormula> formulas, ICalContext ctx) {
        this.es = es;
        this.ctx = ctx;
        formulas.forEach(f -> {
            List<IFormula> fn = levelSort.computeIfAbsent(f.getCalcLevel(), v -> new ArrayList<>(1));
            fn.add(f);
        });

        currentCalcLevel = levelSort.isEmpty() ? -1 : levelSort.firstKey().intValue();
    }

    /**
     * 获取下一组同等优先级的Formula，如果都没有或者当前这组中是Reference函数，同时其Target的所有引用元无计算，则返回null
     */
    public List<IFormula> getNextCalcFormulas() {
        if (currentCalcLevel == -1) {
            return null;
        }
        List<IFormula> formulas = null;
        // Skips level numbers that have no group; for levels {0,2}, once level 2 is served, the
        // next call steps from 1 down to 0.
        while (currentCalcLevel != -1 && (formulas = levelSort.get(currentCalcLevel)) == null) {
            currentCalcLevel--;
        }

        if (formulas != null) {
            // 如果formulas 中有Ref函数且其引用格未全部计算，返回null
            for (IFormula f : formulas) {
                if (IReference.class.isAssignableFrom(f.getClass())
                    && !IReference.class.cast(f).hasCalcAllRefCell(ctx)) {
                    // Returns without decrementing, so the same group is offered again on a later
                    // call; null thus means either finished or blocked, which getCurrentCalcLevel
                    // tells apart.
                    return null;
                }
            }
            currentCalcLevel--;
        }

        return formulas;
    }

    public boolean isHasCalc() {
        return hasCalc;
    }

    public void setHasCalc(boolean hasCalc) {
        this.hasCalc = hasCalc;
        if (es != null) {
            // An expression already holding an exception gets that exception as its value instead
            // of being calculated.
            value = es.hasException() ? es.getException()
                : ctx.getCalculateService().getCalculateEngine().calculate(es.getParseExpr());
        }
    }

    public Object getValue() {
        return value;
    }

    /**
     * 当前链计算按照环中断，为剩余层级的公式设置计算异常，结果值置为该异常
     */
    public void setCycleRefrenceCalcException(Exception e) {
        List<IFormula> formulas = null;
        // Marks each group from the current level downward, stopping at -1 or at the first level
        // number without a group.
        while (currentCalcLevel != -1 && (formulas = levelSort.get(currentCalcLevel)) != null) {
            formulas.forEach(f -> f.setException(e));
            currentCalcLevel--;
        }
        value = e;
    }

    @Override
    public String toString() {
        return ToStringHelper.reflectionToString(es) + ToStringHelper.reflectionToString(value);
    }

}
