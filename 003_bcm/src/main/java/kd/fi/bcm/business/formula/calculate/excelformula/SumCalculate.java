/*
 * Adds up the parameters of a SUM formula into a BigDecimal, starting from zero. A parameter can
 * be a cell area, whose numeric cells are summed; a plain number; or a binary expression, which is
 * evaluated with cell names resolved through getRefValue. Null parameters, as in "sum(,)", are
 * skipped. Any other parameter type throws EvalException, so no partial sum is stored.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;

import kd.fi.bcm.business.formula.calculate.FelCalculateEngine;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.value.Value;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.fel.exception.EvalException;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.util.AreaReference;
import kd.fi.bcm.spread.formula.util.CellReference;

public class SumCalculate extends ExcelFormulaCalculate  {

    @Override
    protected void calculateFormula(IFormula f) {
        ParamList pList =  f.getParamList();

        BigDecimal sum = new BigDecimal("0");
        /**
         * sum(B1)
         * sum(B1,B5,B3)
         * sum(B1:B3,C5,B4)
         * sum(B1:C4)
         */
        for(ParamItem item: pList){
            if(item.getParam() == null)//sum(,)
                continue;
            if (item.getParam() instanceof AreaReference){
                AreaReference ref = (AreaReference) item.getParam();

                // The loops treat area[0] as the top-left corner and area[1] as the bottom-right.
                // B1:C2 visits B1, C1, B2 and C2 row by row.
                CellReference[] area = ref.getCells();

                Object v =null;
                String cellName = "";
                for(int r =area[0].getRow() ; r<=area[1].getRow(); r++){
                    for(int c=area[0].getCol();c<=area[1].getCol();c++){
                        cellName= ExcelUtils.xy2Pos(c,r);
                        v = getRefValue(cellName,new ParamItem(cellName));
                        // Text, null or other non-numeric cell values are skipped silently instead
                        // of failing the sum.
                        if(v instanceof Number ){
                            sum  = sum.add(new BigDecimal(FelCalculateEngine.formatNumberString(v)));
                        }
                    }
                }
            }
            else if(item.getParam() instanceof Number){//sum(B1,B5)
                sum  = sum.add(new BigDecimal(FelCalculateEngine.formatNumberString(item.getParam())));
            }else if( item.getParam() instanceof BinaryOperationExpr){//二元运算表达式，按单元格引用取值后计算
                // Each variable name in the expression is treated as a cell reference and fetched
                // with getRefValue, so "B1*2" uses the current value of B1.
                Object va = FelCalculateEngine.engine(name -> new Value(getRefValue(name, new ParamItem(name)))).calculate(item.getParam().toString());
                if (va instanceof Number) {
                    sum = sum.add(new BigDecimal(FelCalculateEngine.formatNumberString(va.toString())));
                } else {
                    throw new EvalException("not support sum function format:" + f);
                }
            } else{
                throw new EvalException("not support sum function format:"+f);
            }
        }

        f.setValue(sum);
    }
}
