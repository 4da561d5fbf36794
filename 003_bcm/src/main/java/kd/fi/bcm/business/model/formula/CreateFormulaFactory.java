/*
 * Chooses the formula model class from the function name before the first parenthesis of a formula
 * string. getFormula and getFormulaType read that header the same way, ignoring case and accepting
 * an optional leading "=". getFormulaByType instead maps a type index to a model with an empty
 * formula.
 */
package kd.fi.bcm.business.model.formula;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.model.FormulaModel;
import kd.fi.bcm.common.enums.AcctTypeEnum;

/**
 * 生成单元格对应的公式数据结构实体类的工厂对象
 */
public class CreateFormulaFactory {
	
	/**
	 * 根据单元格对应的公式生成对应的公式数据结构实体类的对象
	 */
	public static FormulaModel getFormula(String formulaStr){
		// Empty text is rejected before any parsing.
		if(StringUtils.isEmpty(formulaStr))
			throw new KDBizException(ResManager.loadKDString("公式不能为空！", "CreateFormulaFactory_0", "fi-bcm-business", new Object[] {}));
		int index1 = formulaStr.indexOf('(');
		int index2 = formulaStr.indexOf(')');
		// Only the first "(" and the first ")" are checked, so the text needs both, with the
		// opening one first. "acct)(" fails, while nested calls pass as long as that holds.
		if(index1 < 0 || index2 <0 || index1 > index2)
			throw new KDBizException(ResManager.loadKDString("公式错误！", "CreateFormulaFactory_1", "fi-bcm-business", new Object[] {}));
		// For example, "=ACCTCF(\"1001\")" gives the header "=ACCTCF", which matches acctCF and
		// yields an AcctCFFormulaModel. Spaces are not trimmed, so " acct(...)" is rejected.
		String header = formulaStr.substring(0,index1);
		if(header.equalsIgnoreCase("acctCF") || header.equalsIgnoreCase("=acctCF")){
			return new AcctCFFormulaModel(formulaStr);
		}else if(header.equalsIgnoreCase("acct") || header.equalsIgnoreCase("=acct")){
			return new AcctFormulaModel(formulaStr);
		}else if(header.equalsIgnoreCase("abs") || header.equalsIgnoreCase("=abs")){
			return new FunctionFormulaModel(formulaStr);
		}
		throw new KDBizException(ResManager.loadKDString("公式错误！", "CreateFormulaFactory_1", "fi-bcm-business", new Object[] {}));
	}
	
	public static AcctTypeEnum getFormulaType(String formulaStr){
		if(StringUtils.isEmpty(formulaStr))
			throw new KDBizException(ResManager.loadKDString("公式不能为空！", "CreateFormulaFactory_0", "fi-bcm-business", new Object[] {}));
		int index1 = formulaStr.indexOf('(');
		int index2 = formulaStr.indexOf(')');
		if(index1 < 0 || index2 <0 || index1 > index2)
			throw new KDBizException(ResManager.loadKDString("公式错误！", "CreateFormulaFactory_1", "fi-bcm-business", new Object[] {}));
		String header = formulaStr.substring(0,index1);
		if(header.equalsIgnoreCase("acctCF") || header.equalsIgnoreCase("=acctCF")){
			return AcctTypeEnum.ACCTCF;
		}else if(header.equalsIgnoreCase("acct") || header.equalsIgnoreCase("=acct")){
			return AcctTypeEnum.ACCT;
		}
		// Unlike getFormula, abs has no type here and falls through to this error.
		throw new KDBizException(ResManager.loadKDString("公式错误！", "CreateFormulaFactory_1", "fi-bcm-business", new Object[] {}));
	}
	
	public static FormulaModel getFormulaWithParam(String formulaStr,Map<String,Object> inParams){
		FormulaModel result = getFormula(formulaStr);
		if(result != null){
			// The caller's parameter map is attached to the new model.
			result.setParams(inParams);
		}
		return result;
	}
	

	public static FormulaModel getFormulaByType(String type){
		// The argument is compared with the enum's index, and the model starts from an empty
		// formula string.
		if(type.equals(AcctTypeEnum.ACCTCF.index)){
			return new AcctCFFormulaModel("");
		}else if(type.equals(AcctTypeEnum.ACCT.index)){
			return new AcctFormulaModel("");
		}
		throw new KDBizException(ResManager.loadKDString("类型错误！", "CreateFormulaFactory_2", "fi-bcm-business", new Object[] {}));
	}
}
