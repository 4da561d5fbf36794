/*
 * Implements SUMIF over a criteria area, with an optional sum area. Each non-null cell in the
 * first area is tested against the criterion. A numeric criterion, or one not starting with ">",
 * "<" or "!", is a text equality test, and a "*" anywhere turns that into a substring test. Other
 * criteria are appended to the cell text and evaluated by the FEL engine. Matching cells add their
 * own value, or the value of the cell at the same offset in the third area; only numeric values
 * are added.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;

import kd.fi.bcm.business.formula.calculate.FelCalculateEngine;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.fel.exception.EvalException;
import kd.fi.bcm.spread.formula.expr.AreaExpr;

import org.apache.commons.lang3.StringUtils;

public class SumIfCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        ParamList pList = f.getParamList();
        if (pList.size() != 2 && pList.size() != 3)// sumif(C4:D4,">30",C5:D5)
            throw new EvalException("not support sumif function format:"+f);
        BigDecimal sum = new BigDecimal("0");
        if (!(pList.get(0).getParam() instanceof AreaExpr)) { //参数一不是区域抛出异常
            throw new EvalException("not support sumif function format:"+f);
        }
        AreaExpr ref0 = (AreaExpr) pList.get(0).getParam();
        // 判定参数二是>还是<
        Object v =null;
        String cellName = "";
        // Text criteria are classified by their first character. A leading "=" is removed, so
        // "=abc" compares with "abc".
        boolean isequal = pList.get(1).getParam() instanceof Number;
        String leftValue = pList.get(1).toString();
        if (!isequal && isEqualsType(leftValue)){
            isequal = true;
            char first = leftValue.charAt(0);
            if (first == '='){
               leftValue = leftValue.substring(1);
            }
        }

        boolean replace = pList.size() == 3;
        int diffrol = 0;
        int diffcol = 0;
        //计算行差和列差
        if (replace){
            if (!(pList.get(2).getParam() instanceof AreaExpr)) {
                throw new EvalException("not support sumif function format:" + f);//第三个条件不是区域抛异常
            }
            AreaExpr ref2 = (AreaExpr) pList.get(2).getParam();
            // Only the top-left corners of the two areas are compared. With criteria C4:D4 and sum
            // area C5:D5 the offset is one row and zero columns, so a match in D4 adds D5.
            diffrol = ref2.getStart_row() - ref0.getStart_row();//行差
            diffcol = ref2.getStart_col() - ref0.getStart_col();//列差
        }
        boolean likeSearch = false;//like查询模式
        if (leftValue.contains("*")){
            likeSearch = true;
            // Leading and trailing asterisks are stripped, so "*abc*" becomes "abc" and matches
            // any cell text containing "abc". The stripped text is also what comparison criteria
            // use.
            leftValue = StringUtils.strip(leftValue, "*");
        }
        for (int r = ref0.getStart_row() ; r <= ref0.getEnd_row(); r++){
            for (int c = ref0.getStart_col(); c <= ref0.getEnd_col(); c++){
                cellName = ExcelUtils.xy2Pos(c,r);
                v = getRefValue(cellName,new ParamItem(cellName));
                if (v == null) {
                    continue;
                }
                Object va;
                //先判定>or=of<，等于的是文本比较和数字比较，否则是数字比较
                if (isequal) {//等注意like比较
                    if (likeSearch) {
                        // Blank cells with a null value are skipped before this point.
                        va = v.toString().contains(leftValue);
                    } else {
                        va = v.toString().equals(leftValue);
                    }
                } else {
                    // The cell text and the operator criterion are joined into one expression, for
                    // example "45" and ">30" become "45>30", which the engine evaluates to true.
                    String formulula = v.toString() +leftValue;
                    va = getFelEngine().calculate(formulula);
                }
                // When the engine returns an exception object, the cell text is compared with the
                // raw criterion text as a fallback.
                if (va instanceof Exception) {
                    va = v.toString().equals(pList.get(1).toString());
                }
                //满足条件则加该行该列差的值
                if (Boolean.parseBoolean(va.toString())) {
                    if (replace) {
                        cellName = ExcelUtils.xy2Pos(c + diffcol, r + diffrol);//这里需要取的sum的单元格位置
                        v = getRefValue(cellName,new ParamItem(cellName));
                    }
                    if (v instanceof Number ){
                        sum  = sum.add(new BigDecimal(FelCalculateEngine.formatNumberString(v)));
                    }
                }

            }
        }

        f.setValue(sum);
    }



    /**
     * An empty or null expression returns true, meaning equality mode.
     */
    private boolean isEqualsType(String expr){
        if (!StringUtils.isEmpty(expr) && expr.length()>0 ){
            char first = expr.charAt(0);
            switch (first){
                case '>':
                case '<':
                case '!':
                    return false;
            }
        }
        return true;
    }

}
