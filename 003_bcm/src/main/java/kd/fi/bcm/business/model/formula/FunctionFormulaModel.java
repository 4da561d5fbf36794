/*
 * Evaluates a formula string to a single number or an error message. excute parses the text and
 * takes one of three paths. A binary operation goes to calculateExpression, which evaluates each
 * operand through FormulaModelArray and combines the two numbers with CalculateService. For a
 * function call, the text between its outer parentheses is evaluated by a model from
 * CreateFormulaFactory, and its absolute value is taken when the function is ABS; anything else is
 * read as a numeric literal. Results and errors go into the inherited result and message fields
 * rather than being returned.
 */
package kd.fi.bcm.business.model.formula;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.model.FormulaModel;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 函数公式model
 */
public class FunctionFormulaModel extends FormulaModel {


    public static final String ABS = "ABS";


    /**
     * Stores the caller's parameter map so the nested models built in excute and
     * calculateExpression receive the same parameters.
     */
    public FunctionFormulaModel(String formulaStr, Map<String, Object> inParams) {
        super(formulaStr);
        this.setParams(inParams);
    }

    public FunctionFormulaModel(String formulaStr) {
        super(formulaStr);
    }

    @Override
    public void excute(Long modelId) {
        try {
            // Parsing decides which path is taken; a parse failure throws, and the catch below
            // turns it into the generic message.
            Expression exp = ExcelFormulaPaserHelper.parse(formulaStr);
            if (exp instanceof BinaryOperationExpr) {
                if (calculateExpression(modelId, (BinaryOperationExpr) exp)) return;
            } else if (exp instanceof FunctionExpr) {
                // Takes the text between the first '(' and the last ')', so for
                // ABS(acct(a)-acct(b)) the inner formula is acct(a)-acct(b).
                int openIndex = this.formulaStr.indexOf('(');
                int closeIndex = this.formulaStr.lastIndexOf(')');
                String inlineFormula = this.formulaStr.substring(openIndex + 1, closeIndex);
                // An inner formula starting with acct, in any case, is parsed again, so a binary
                // operation such as acct(a)+acct(b) is combined numerically instead of being
                // handed whole to the factory.
                if (inlineFormula.toLowerCase(Locale.ENGLISH).startsWith("acct")) {
                    Expression fexp = ExcelFormulaPaserHelper.parse(inlineFormula);
                    if (fexp instanceof BinaryOperationExpr) {
                        if (calculateExpression(modelId, (BinaryOperationExpr) fexp)) return;
                    } else {
                        // A single inner term is evaluated by whatever model the factory picks for
                        // it; if that model reports a message, it becomes this model's message and
                        // no result is set.
                        FormulaModel formulaModel = CreateFormulaFactory.getFormulaWithParam(inlineFormula, this.params);
                        formulaModel.excute(modelId);
                        if (StringUtils.isNotEmpty(formulaModel.getMsg())) {
                            this.setMsg(formulaModel.getMsg());
                            return;
                        } else {
                            // ABS is matched case-insensitively and applied only to a non-null
                            // result: an inner -12.5 gives 12.5, while a null inner result passes
                            // through as null. Any other function name passes the inner result on
                            // unchanged.
                            if (((FunctionExpr) exp).getFuncionName().equalsIgnoreCase("abs") && formulaModel.getResult() != null) {
                                this.setResult(Math.abs(formulaModel.getResult().doubleValue()));
                                return;
                            }
                            this.setResult(formulaModel.getResult());
                            return;
                        }
                    }
                } else {
                    FormulaModel formulaModel = CreateFormulaFactory.getFormulaWithParam(inlineFormula, this.params);
                    formulaModel.excute(modelId);
                    if (StringUtils.isNotEmpty(formulaModel.getMsg())) {
                        this.setMsg(formulaModel.getMsg());
                        return;
                    } else {
                        if (((FunctionExpr) exp).getFuncionName().equalsIgnoreCase("abs") && formulaModel.getResult() != null) {
                            this.setResult(Math.abs(formulaModel.getResult().doubleValue()));
                            return;
                        }
                        this.setResult(formulaModel.getResult());
                        return;
                    }
                }
            } else {
                // The text is neither an operation nor a function, so it must be a number; text
                // such as abc throws NumberFormatException and ends as the error message.
                this.setResult(new Double(formulaStr));
                return;
            }
        } catch (Exception e) {
            // Every exception from parsing or evaluation becomes this one localized message
            // instead of propagating.
            this.setMsg(ResManager.loadKDString("公式计算出错！", "FunctionFormulaModel_0", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * 单表达式计算
     *
     * @return 出错时为true
     * @throws ScriptException
     */
    private boolean calculateExpression(Long modelId, BinaryOperationExpr exp) throws ScriptException {
        // Each operand is turned back into text and evaluated by its own FormulaModelArray with
        // the same parameters. The first one that reports a message stops the calculation, and the
        // method returns true.
        Expression leftExp = exp.getLeft();
        Expression rightExp = exp.getRight();
        String operation = exp.getOperation();
        String left = leftExp.toString();
        String right = rightExp.toString();
        FormulaModelArray leftFormulaModelArray = new FormulaModelArray(left, this.params);
        leftFormulaModelArray.excute(modelId);
        if (StringUtils.isNotEmpty(leftFormulaModelArray.getMsg())) {
            this.setMsg(leftFormulaModelArray.getMsg());
            return true;
        }
        FormulaModelArray rightFormulaModelArray = new FormulaModelArray(right, this.params);
        rightFormulaModelArray.excute(modelId);
        if (StringUtils.isNotEmpty(rightFormulaModelArray.getMsg())) {
            this.setMsg(rightFormulaModelArray.getMsg());
            return true;
        }
        // If both sides are null, the result is null. If only one is null it counts as 0, so left
        // 5 minus a null right becomes (5.0)-(0.0) = 5.0.
        if (leftFormulaModelArray.getResult() == null && rightFormulaModelArray.getResult() == null) {
            this.setResult(null);
        } else {
            double leftValue = leftFormulaModelArray.getResult() == null ? 0D : leftFormulaModelArray.getResult().doubleValue();
            double rightValue = rightFormulaModelArray.getResult() == null ? 0D : rightFormulaModelArray.getResult().doubleValue();
            // Each value is wrapped in parentheses so a negative operand stays one term, for
            // example (2.0)-(-3.0) evaluates to 5.0.
            String finalExp = "(" + leftValue + ")" + operation + "(" + rightValue + ")";
            // The expression holds only numeric literals, so the context is built from empty
            // strings.
            ICalContext ctx = new CalContext("", "", "", "", "", "");
            CalculateService service = new CalculateService(ctx);
            // The cast assumes singleCalculate returns a Double; any other type throws
            // ClassCastException, which the catch in excute turns into the error message.
            this.setResult((Double) service.singleCalculate(finalExp));
        }
        return false;
    }

    @Override
    public void getAccountItem(long accounttable, long orgid) {

    }

    @Override
    public void parseAssvalStr(String formulaStr, String subjectStr, boolean checkAccoutExists) {
    }

    @Override
    public List<Map<String, Object>> query() {
        // Returns null instead of rows; this model produces its single value through excute.
        return null;
    }


    @Override
    public String unParse() {
        return null;
    }


}
