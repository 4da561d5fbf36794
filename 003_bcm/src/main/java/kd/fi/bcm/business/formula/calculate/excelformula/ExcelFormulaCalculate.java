/*
 * Base class for Excel-style formula calculators. execCalculate passes each formula to the
 * subclass's calculateFormula, and the helpers below turn parameters into booleans or evaluated
 * values. Predicate parameters are coerced from Booleans, strings, numbers or comparison
 * expressions. Comparison expressions are first rewritten into the calculate engine's operator
 * syntax, then evaluated. A subclass can change how an Exception parameter is handled by
 * overriding calcErrorDefaultHandle.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.excelformula.IFFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.spread.formula.ICustomerFormat;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * @description excel公式执行计算
 */
public abstract class ExcelFormulaCalculate extends AbstractCalculate<IFFormula> {

    @Override
    protected void execCalculate(List<IFFormula> formulas) {
        // Each formula is calculated on its own. An exception is recorded on that formula and the
        // loop moves on, so one failing formula does not stop the others.
        for (IFormula f : formulas) {
            try {
                calculateFormula(f);
            } catch (Exception e) {
                f.setException(e);
            }
        }
    }

    protected void initFormula() {
    }

    protected abstract void calculateFormula(IFormula paramIFormula);

    protected boolean calcPredicateExpr(ParamItem item) {
        Object predicateParam = item.getParam();
        return calcPredicateExpr(predicateParam);
    }

    /**
     * Coerces a parameter to a boolean by its type. Null is false. A string is true for "true" in
     * any letter case or for "1", and false otherwise. A number is true only at 1.0 or above, e.g.
     * 0.99 is false and 2 is true. A comparison expression is evaluated and its result is coerced
     * again.
     */
    protected boolean calcPredicateExpr(Object predicateParam) {
        if (predicateParam == null) {
            return false;
        }
        if (predicateParam instanceof Boolean) {
            return ((Boolean) predicateParam).booleanValue();
        }
        if (predicateParam instanceof String) {
            if (Boolean.parseBoolean((String) predicateParam)) {
                return true;
            }
            if ("false".equalsIgnoreCase((String) predicateParam)) {
                return false;
            }
            return "1".equals(predicateParam);
        }
        if (predicateParam instanceof Number) {
            return (((Number) predicateParam).doubleValue() >= 1.0D);
        }
        if (predicateParam instanceof BinaryOperationExpr) {
            Object v = calSingleExpr((BinaryOperationExpr) predicateParam);
            return calcPredicateExpr(v);
        }

        // An Exception parameter yields false when calcErrorDefaultHandle returns true; otherwise
        // its message is rethrown as a KDBizException. Any other type is rejected with its class
        // name.
        if (predicateParam instanceof Exception) {
            if (calcErrorDefaultHandle()) {
                return false;
            }
            throw new KDBizException(((Exception) predicateParam).getMessage());
        }
        throw new KDBizException(
                String.format(ResManager.loadKDString("不支持的数据类型： %s", "ExcelFormulaCalculate_0",
                        "fi-bcm-business", new Object[0]), new Object[]{predicateParam.getClass().getName()}));
    }

    /**
     * Default false, so predicate evaluation throws on an Exception parameter. A subclass returns
     * true to have it read as false instead.
     */
    public boolean calcErrorDefaultHandle() {
        return false;
    }

    /**
     * Prints the expression with = turned into == and <> into !=, e.g. A1<>0 becomes A1!=0. It
     * then replaces NULL with 0 and has the calculate engine evaluate the text.
     */
    private Object calSingleExpr(BinaryOperationExpr predicateParam) {
        StringBuffer buffer = new StringBuffer();
        // 把比较运算符转换为计算引擎能识别的写法
        predicateParam.output(buffer, new ICustomerFormat() {
            public void beforeOutput(Expression ex, StringBuffer sb) {
            }

            public void afterOutput(Expression ex, StringBuffer sb) {
            }

            public String formatOP(String op) {
                return "=".equals(op) ? "==" : "<>".equals(op) ? "!=" : op;
            }
        });
        return this._ctx.getCalculateService().getCalculateEngine()
                .calculate(buffer.toString().replace("NULL", "0"));
    }

    /**
     * Expects a ParamItem. A string expression comes back as the item's text without evaluation,
     * and blank text yields null. A comparison expression goes through calSingleExpr, and anything
     * else is evaluated by the engine from its text.
     */
    protected Object calcExpr(Object exprParam) {
        if ((((ParamItem) exprParam).getParam() instanceof StringExpr)) {
            return exprParam.toString();
        }
        if (exprParam.toString().trim().equals("")) {
            return null;
        }
        if ((((ParamItem) exprParam).getParam() instanceof BinaryOperationExpr)) {
            return calSingleExpr((BinaryOperationExpr) ((ParamItem) exprParam).getParam());
        }
        return this._ctx.getCalculateService().getCalculateEngine().calculate(exprParam.toString());
    }
}
