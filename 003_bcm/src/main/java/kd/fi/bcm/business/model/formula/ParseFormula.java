/*
 * Builds formula model objects from formula text. parse wraps a successfully parsed expression in
 * an AcctJudgeFormula. When parsing throws, it returns a factory model of the ACCTCF type that
 * carries the text and a parse-error message, so callers always get a model and must check its
 * message. analyFunctionType chooses between FormulaModelArray and a factory model from the
 * comma-separated parts.
 */
package kd.fi.bcm.business.model.formula;

import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.FormulaModel;
import kd.fi.bcm.common.enums.AcctTypeEnum;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * @Description 公式分析器
 */
public class ParseFormula {


    /**
     * @Description 分析公式
     */
    public static AbstractFormula parse(String formulaStr, Map<String, Object> inParams, AccountCheckParser checkParser) {
        try {
            formulaStr.toUpperCase(Locale.ENGLISH);
            Expression e = ExcelFormulaPaserHelper.parse(formulaStr);
            return new AcctJudgeFormula(formulaStr, e, inParams, checkParser);
        } catch (Exception e1) {
            FormulaModel formula = CreateFormulaFactory.getFormulaByType(AcctTypeEnum.ACCTCF.index);
            formula.setFormulaStr(formulaStr);
            formula.setMsg(ResManager.loadKDString("公式解析错误！", "ParseFormula_1", "fi-bcm-business", new Object[0]));
            return formula;
        }
    }


    /**
     * Picks an array model by counting comma-separated arguments; commas inside quoted text are
     * counted too. At least 5 parts are needed before the lookback below; shorter formulas fall
     * back to the factory model.
     */
    public static AbstractFormula analyFunctionType(String formulaStr, Map<String, Object> inParams) {

        String[] params = formulaStr.split(",");
        // Eight parts with '[' in the third and ']' in the fourth mark a bracketed list split
        // across commas, which goes to FormulaModelArray.
        if (params.length == 8 && params[2].contains("[") && params[3].contains("]")) {
            return new FormulaModelArray(formulaStr, inParams);
        }else if (params.length >= 5) {
            // With six parts the lookback reads params[1]. Both it and the third part must contain
            // a double quote, and exactly seven parts never qualify on this branch.
            String lastaccount = params[params.length - 5];
            if(params.length != 7 && params[2].contains("\"") && lastaccount.contains("\"")){
                return new FormulaModelArray(formulaStr, inParams);
            }
        }

        return CreateFormulaFactory.getFormulaWithParam(formulaStr, inParams);

    }

}
