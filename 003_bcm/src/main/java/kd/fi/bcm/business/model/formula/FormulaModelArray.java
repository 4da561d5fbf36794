/*
 * Evaluates a formula string built from fetch functions, abs, arithmetic and numeric literals.
 * excute parses the text again on each call. A binary node evaluates both sides as new
 * FormulaModelArray instances that share the same params and combines them through
 * CalculateService. A function node is delegated to the model that CreateFormulaFactory builds,
 * and any other node must be a number. Failures are reported through the message rather than
 * thrown.
 */
package kd.fi.bcm.business.model.formula;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.FormulaModel;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

import org.apache.commons.lang3.StringUtils;

public class FormulaModelArray extends AbstractFormula{
	
	
	public FormulaModelArray(String formulaStr,Map<String, Object> inParams){
		super(formulaStr);
		this.setParams(inParams);
	}

	@Override
	public void excute(Long modelId) {
		try{
			Expression exp = ExcelFormulaPaserHelper.parse(this.formulaStr);
			if(exp instanceof BinaryOperationExpr) {
				Expression leftExp = ((BinaryOperationExpr) exp).getLeft();
				Expression rightExp = ((BinaryOperationExpr) exp).getRight();
				String operation = ((BinaryOperationExpr) exp).getOperation();

				String left = leftExp.toString();
				String right = rightExp.toString();
				FormulaModelArray leftFormulaModelArray = new FormulaModelArray(left, this.params);
				// Passing this formula's message to the child means an existing error stops
				// evaluation at the check right after the child runs.
				if(StringUtils.isNotEmpty(this.getMsg())){
					leftFormulaModelArray.setMsg(this.getMsg());
				}
				leftFormulaModelArray.excute(modelId);
				if(StringUtils.isNotEmpty(leftFormulaModelArray.getMsg())) {
					this.setMsg(leftFormulaModelArray.getMsg());
					return;
				}
				FormulaModelArray rightFormulaModelArray = new FormulaModelArray(right, this.params);
				if(StringUtils.isNotEmpty(this.getMsg())){
					rightFormulaModelArray.setMsg(this.getMsg());
				}
				rightFormulaModelArray.excute(modelId);
				if(StringUtils.isNotEmpty(rightFormulaModelArray.getMsg())) {
					this.setMsg(rightFormulaModelArray.getMsg());
					return;
				}

				// When both sides are null the result stays null instead of becoming zero.
				if((leftFormulaModelArray.getResult() == null) && (rightFormulaModelArray.getResult() == null)){
					this.setResult(null);
				}else {
					//一边为空时按0计算
					double l = leftFormulaModelArray.getResult() == null?0:leftFormulaModelArray.getResult().doubleValue();
					double r = rightFormulaModelArray.getResult() == null?0:rightFormulaModelArray.getResult().doubleValue();
					ICalContext ctx = new CalContext("", "", "", "","","");
					// For example, left 5, right null and operation "-" give "(5.0)-(0.0)", which
					// evaluates to 5.0. The parentheses keep negative operands intact.
					String finalExp = "(" + l +")"+ operation + "(" + r +")";
					CalculateService service = new CalculateService(ctx);
					service.singleCalculate(finalExp);
					this.setResult((Double)service.singleCalculate(finalExp));
				}
			} else if (exp instanceof FunctionExpr) {
				FormulaModel formulaModel = CreateFormulaFactory.getFormulaWithParam(this.formulaStr, this.params);
				formulaModel.excute(modelId);
				if(StringUtils.isNotEmpty(formulaModel.getMsg())){
					this.setMsg(formulaModel.getMsg());
				}else{
					if (((FunctionExpr) exp).getFuncionName().equalsIgnoreCase("abs")) {
						// For abs, a null result stays null; otherwise the absolute value of the
						// fetched number is used.
						this.setResult(formulaModel.getResult() == null ? null : Math.abs(formulaModel.getResult().doubleValue()));
					}else{
						this.setResult(formulaModel.getResult());
					}
				}
			}else{
				// Any other node must be numeric text, so "3" becomes 3.0. Non-numeric text throws
				// and is caught below.
				this.setResult(new Double(this.formulaStr));
			}
		} catch (Exception e){
			// Any exception, including a factory error for an unknown function name, becomes this
			// generic calculation error.
			this.setMsg(ResManager.loadKDString("公式计算出错！", "FormulaModelArray_0", "fi-bcm-business", new Object[] {}));
		}
	}
	

}
