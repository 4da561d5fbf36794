/*
 * Parses spreadsheet-style expression text into a tree and extracts what the calculation needs.
 * parse turns each function, cell reference and area reference into an IFormula whose calculation
 * level equals its nesting depth, so the level-ordered queue can run inner formulas first. It also
 * returns the expression re-encoded with generated codes. parse2 and parseAll return only leaf
 * expressions and differ in whether they enter function parameters.
 */
package kd.fi.bcm.business.formula.express;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.factory.FormulaCalculateFactory;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.excelformula.AreaRefFormula;
import kd.fi.bcm.business.formula.model.excelformula.ReferenceFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.AreaExpr;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.Functional;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;
import kd.fi.bcm.spread.formula.util.AreaReference;

public class ExpressParser {
	
	/**
	 * 解析后表达式
	 * <p>
	 * List<IFormula> 解析后的函数(未按优先级排序，由上层入口完成按优先级排序)
	 */
	public Pair<String,List<IFormula>> parse(String express, EncoderService encoder) throws Exception {
		if(express == null)
			throw new NullPointerException(ResManager.loadKDString("表达式不允许为空！", "ExpressParser_0", "fi-bcm-business", new Object[0]));

		Expression exprs = ExcelFormulaPaserHelper.parse(express);
		StringBuffer buffer = new StringBuffer();
		// The callback ignores its argument and draws a new code from the encoder each time it is
		// invoked.
		exprs.outputEncodeExpr(buffer, x -> encoder.getCode());
		List<Functional> lst = new ArrayList<>();
		collectFunctionExpr(lst, exprs);
		
		// Lists.transform is a lazy Guava view: top-level formulas are built each time it is
		// traversed, here by the forEach and again by addAll.
		List<IFormula> formulas = Lists.transform(lst, f -> transFormulaExpr2Formula(f,true,encoder));
		List<IFormula> extendFormulas = new ArrayList<>();
		formulas.forEach(f -> extendFunctionExprOnParams(f, encoder, /* parentLevel */0, extendFormulas));
		// 原始formula也一并放入结果
		extendFormulas.addAll(formulas);

		return Pair.onePair(buffer.toString(), extendFormulas);
	}
	
	public List<Expression> parse2(String express, EncoderService encoder) throws Exception {
		if(express == null)
			throw new NullPointerException(ResManager.loadKDString("表达式不允许为空！", "ExpressParser_0", "fi-bcm-business", new Object[0]));
		Expression exprs = ExcelFormulaPaserHelper.parse(express);
		StringBuffer buffer = new StringBuffer();
		exprs.outputEncodeExpr(buffer, x -> encoder.getCode());
		List<Expression> lst = new ArrayList<>();
		collectExpr(lst, exprs);
		return lst;
	}
	private void collectExpr(List<Expression> lst, Expression exprs) {
		// Follows only operator operands; any other node, including a function call, is added as a
		// whole.
		if ( exprs instanceof BinaryOperationExpr) {
			collectExpr( lst,((BinaryOperationExpr) exprs).getLeft());
			collectExpr( lst,((BinaryOperationExpr) exprs).getRight());
		}else if(exprs instanceof UnaryOperationExpr){
			collectExpr( lst,((UnaryOperationExpr) exprs).getOperand());
		}else {
		lst.add( exprs);
	}

	}
	
	/**
	 * 解析表达式，递归收集函数参数、二元及一元表达式中的叶子表达式
	 */
	public List<Expression> parseAll(String express, EncoderService encoder) throws Exception {
		// Unlike parse and parse2, a null expression here raises KDBizException rather than
		// NullPointerException.
		if(express == null)
			throw new KDBizException(ResManager.loadKDString("表达式不允许为空！", "ExpressParser_0", "fi-bcm-business", new Object[0]));
		Expression exprs = ExcelFormulaPaserHelper.parse(express);
		StringBuffer buffer = new StringBuffer();
		exprs.outputEncodeExpr(buffer, x -> encoder.getCode());
		List<Expression> lst = new ArrayList<>();
		recursiveCollectExpr(lst, exprs);
		return lst;
	}
	private void recursiveCollectExpr(List<Expression> lst, Expression exprs) {
		// Enters function parameters too, so a call contributes its leaf arguments but never the
		// function node itself; a call with no parameters contributes nothing.
		if ( exprs instanceof FunctionExpr){
			((FunctionExpr) exprs).getParameters();
			((FunctionExpr) exprs).getParameters()
					.stream().map(parameter -> (Expression)parameter)
					.forEach(e -> recursiveCollectExpr(lst, e));
		}else if(exprs instanceof BinaryOperationExpr) {
			recursiveCollectExpr(lst, ((BinaryOperationExpr) exprs).getLeft());
			recursiveCollectExpr(lst, ((BinaryOperationExpr) exprs).getRight());
		}else if(exprs instanceof UnaryOperationExpr){//负数
			recursiveCollectExpr(lst,((UnaryOperationExpr) exprs).getOperand());
		}else {
			lst.add(exprs);
		}
	}
	
	private IFormula transFormulaExpr2Formula(Functional f, boolean isSyncroUuid,EncoderService encoder) {
		// Only these three node kinds have a formula model; any other Functional fails. When
		// isSyncroUuid is true the node's UUID is copied, and when false the caller assigns one.
		if (f instanceof FunctionExpr)
			return constructFormulaModel(FunctionExpr.class.cast(f), isSyncroUuid);
		if (f instanceof ReferenceExpr)
			return constructReferenceModel(ReferenceExpr.class.cast(f), isSyncroUuid,encoder);
		if (f instanceof AreaExpr)
			return constructAreaReferenceModel(AreaExpr.class.cast(f), isSyncroUuid,encoder);
		throw new KDBizException(String.format("no formula model adapt to express %s ", f.toString()));
	}

	private IFormula constructFormulaModel(FunctionExpr f, boolean isSyncroUuid) {
		// Each raw parameter is wrapped in a ParamItem that keeps the Expression, so
		// extendFunctionExprOnParams can find nested calls later.
		IFormula formula = FormulaCalculateFactory.getFormulaModel(f.getFuncionName());
		ParamList paramlist = new ParamList();
		paramlist.addAll(Lists.transform(f.getParameters(), p -> new ParamItem(p)));
		formula.initParam(paramlist);
		if (isSyncroUuid)
			formula.setUUID(f.getUUID());
		formula.setCalcLevel(0);
		return formula;
	}

	private IFormula constructReferenceModel(ReferenceExpr ref, boolean isSyncroUuid,EncoderService encoder) {
		IFormula formula = FormulaCalculateFactory.getFormulaModel("CELLREF");
		ReferenceFormula.class.cast(formula).setRefName(ref.toString());
		ParamList paramlist = new ParamList();
		// The single parameter is the reference text, a String, so no nested formulas are searched
		// for under it.
		paramlist.add(new ParamItem(ref.toString()));
		formula.initParam(paramlist);
		if (isSyncroUuid)
			formula.setUUID(ref.getUUID());
		formula.setCalcLevel(0);
		return formula;
	}

	private IFormula constructAreaReferenceModel(AreaExpr ref, boolean isSyncroUuid,EncoderService encoder) {

		IFormula formula = FormulaCalculateFactory.getFormulaModel("AreaRef");
		AreaRefFormula sumRef = AreaRefFormula.class.cast(formula);
		
		sumRef.setAreaRef(new AreaReference(ref.getStart_row(), ref.getStart_col(), ref.getEnd_row(), ref.getEnd_col()));
		ParamList paramlist = new ParamList();
		paramlist.add(new ParamItem(sumRef.getAreaRef()));
		formula.initParam(paramlist);
		
		if (isSyncroUuid)
			formula.setUUID(ref.getUUID());
		formula.setCalcLevel(0);
		return formula;
	}

	/**
	 * 公式参数中可能存在内嵌函数，需要把内嵌函数转成Formula 且更新公式ID，内嵌函数的层级比当前公式大1
	 */
	private void extendFunctionExprOnParams(IFormula f, EncoderService encoder, int parentLevel,
			List<IFormula> extendFormulas) {
		// Only parameters still holding an Expression are scanned; plain values are skipped.
		f.getParamList().forEach(p -> {
			if (p.getParam() instanceof Expression) 
				collectFunctionExpr((Expression) p.getParam(), encoder, parentLevel, extendFormulas);
		});
	}

	private void collectFunctionExpr(Expression exprs, EncoderService encoder, int parentLevel,
			List<IFormula> extendFormulas) {
		// Each function or reference found gets a fresh code on both the node and the formula,
		// plus a level one deeper than its parent; for example, a function nested in a top-level
		// function is level 1, and a reference inside it is level 2.
		if (exprs instanceof FunctionExpr || exprs instanceof ReferenceExpr || exprs instanceof AreaExpr) {
			IFormula formula = transFormulaExpr2Formula((Functional) exprs, /* isSyncroUuid */false,encoder);
			String uuid = encoder.getCode();
			exprs.setUUID(uuid);
			formula.setUUID(uuid);
			int level = parentLevel + 1;
			formula.setCalcLevel(level);
			extendFormulas.add(formula);
			if (exprs instanceof FunctionExpr) 
				extendFunctionExprOnParams(formula, encoder, level, extendFormulas);
		} else if (exprs instanceof BinaryOperationExpr) {
			// Operators add no level, so both operands keep the parent's level; constants and
			// other leaves are ignored.
			collectFunctionExpr(((BinaryOperationExpr) exprs).getLeft(), encoder, parentLevel, extendFormulas);
			collectFunctionExpr(((BinaryOperationExpr) exprs).getRight(), encoder, parentLevel, extendFormulas);
		}else if(exprs instanceof UnaryOperationExpr){//负数
			collectFunctionExpr(((UnaryOperationExpr) exprs).getOperand(), encoder, parentLevel,extendFormulas);
		}
	}

	private void collectFunctionExpr(List<Functional> lst, Expression exprs) {
		// Stops at the first Functional on each branch, leaving functions nested in parameters to
		// extendFunctionExprOnParams.
		if (exprs instanceof Functional) {
			lst.add((Functional) exprs);
		} else if (exprs instanceof BinaryOperationExpr) {
			collectFunctionExpr(lst, ((BinaryOperationExpr) exprs).getLeft());
			collectFunctionExpr(lst, ((BinaryOperationExpr) exprs).getRight());
		}else if(exprs instanceof UnaryOperationExpr){//负数
			collectFunctionExpr(lst, ((UnaryOperationExpr) exprs).getOperand());
		}
	}
}
