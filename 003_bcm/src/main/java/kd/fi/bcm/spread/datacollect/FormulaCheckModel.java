/*
 * Checks parsed formulas for registered functions, for functions Excel cannot evaluate, and for
 * the header columns named by EDC calls. isPass walks the tree with this object through handle,
 * which stops at the first function found in formulaList; the other checks pass their own lambdas.
 * The pass, hasfunction and onlyExcel fields are never reset, so a result carries over into later
 * calls on the same instance; FormulaChecker creates a fresh instance for each check.
 */
package kd.fi.bcm.spread.datacollect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.IBreakableExpressionHandler;
import kd.fi.bcm.spread.formula.IExpressionHandler;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * 公式检测
 */
public class FormulaCheckModel implements IBreakableExpressionHandler {
    
    /**
     * Set by handle once a registered function is met; after that, handle returns false at once.
     */
    private boolean pass;
    
    private boolean hasfunction;
    
    private boolean onlyExcel = true;
    
    private List<String> formulaList;

    /**
     * Loads the list from FormulaRegister; the other constructor lets a caller share one list
     * across instances.
     */
    public FormulaCheckModel(){
        
        formulaList = FormulaRegister.getRegistFormula();
        
    }
    
    public FormulaCheckModel(List<String> formulaList){
        
        this.formulaList = formulaList;
        
    }
    
    //返回表达式是否均通过检查
    public boolean isPass(String formula) {
        // True when a registered function appears or the formula calls no function at all; false
        // when parsing or walking throws.
        Expression e = null;
        //反向解析
        try {
            e = ExcelFormulaPaserHelper.parse(formula);
            //遍历语法树
            ExcelFormulaPaserHelper.walk(e, this);
        } catch (Exception ex) {
            return false;
        }
        
        return pass || !hasfunction;
    }
    
    /**
     * Stops at the first function whose lowercased name is in Excel's unsupported list and returns
     * false. A parse error also gives false, so an unparsable formula is never reported as
     * Excel-only.
     */
    public boolean isOnlyExcel(String formula){
        
        Expression e = null;
        //反向解析
        try {
            e = ExcelFormulaPaserHelper.parse(formula);
            ExcelFormulaPaserHelper.walk(e, (IBreakableExpressionHandler) expr -> {
                if(expr instanceof FunctionExpr) {
                    String funmame = ((FunctionExpr)expr).getFuncionName();
                    if(FormulaRegister.getExcelNotSupportFormulas().contains(funmame.toLowerCase(Locale.ENGLISH))){
                        onlyExcel = false;
                        return false;
                    }
                }
                return true;
            });

        } catch (Exception ex) {
            return false;
        }
        
        return onlyExcel;
        
    }
    
    /**
     * True when some EDC call's first argument, with double quotes stripped, is in cols, and the
     * walk stops there. Parse errors give false.
     */
    public boolean isHaveColsField(String formula,List<String> cols) {
        
        AtomicBoolean flag = new AtomicBoolean(false);
        
        Expression e = null;
        //反向解析
        try {
            e = ExcelFormulaPaserHelper.parse(formula);
            ExcelFormulaPaserHelper.walk(e, (IBreakableExpressionHandler) expr -> {
                if(expr instanceof FunctionExpr) {
                    FunctionExpr functionExpr = (FunctionExpr)expr;
                    String funmame = functionExpr.getFuncionName();
                    if(EDFormulaUtil.EDC.equalsIgnoreCase(funmame)){
                        if(cols.contains(functionExpr.getParameters().get(0).toString().replaceAll("\"", ""))) {
                            flag.set(true);
                            return false;
                        }
                    }
                }
                return true;
            });

        } catch (Exception ex) {
            return false;
        }
        
        return flag.get();
        
    }
    
    /**
     * Lists, in walk order, each EDC column number not in cols, duplicates included. An empty cols
     * returns at once without parsing; errors are swallowed and whatever was gathered so far is
     * returned.
     */
    public List<String> getNoDataCols(String formula,List<String> cols) {
        
        List<String> list = new ArrayList<>(16);
        
        if(cols.isEmpty()) {
            return list;
        }
        
        Expression e = null;
        //反向解析
        try {
            e = ExcelFormulaPaserHelper.parse(formula);
            ExcelFormulaPaserHelper.walk(e, (IExpressionHandler) expr -> {
                if(expr instanceof FunctionExpr) {
                    FunctionExpr functionExpr = (FunctionExpr)expr;
                    String funmame = functionExpr.getFuncionName();
                    if(EDFormulaUtil.EDC.equalsIgnoreCase(funmame)){
                        String number = functionExpr.getParameters().get(0).toString().replaceAll("\"", "");
                        if(!cols.contains(number)) {
                            list.add(number);
                        }
                    }
                }
            });

        } catch (Exception ex) {
            //do nothing
        }
        
        return list;
        
    }
    
    public boolean isHaveColField(String formula,String colNumber) {
        
        return isHaveColsField(formula, Collections.singletonList(colNumber));

    }
    
    

    /**
     * Marks hasfunction for any function call and sets pass when the lowercased name is
     * registered; returning false ends the walk.
     */
    @Override
    public boolean handle(Expression expr) {
        if (pass)
            return false;
        
        if (expr instanceof FunctionExpr) {
            hasfunction = true;
            String funmame = ((FunctionExpr) expr).getFuncionName();
            if(formulaList.contains(funmame.toLowerCase(Locale.ENGLISH))) {
                pass = true;
                return false;
            }
        }

        return true;
    }

}
