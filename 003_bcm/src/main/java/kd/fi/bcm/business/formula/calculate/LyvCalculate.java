/*
 * Fills each formula with a field of the last merged row, read from the context property
 * lastMergeRow.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.List;

import kd.fi.bcm.business.formula.model.LyvFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.innertrade.model.IntrRow;

/**
 * 取上一合并行的字段值
 */
public class LyvCalculate extends AbstractCalculate<LyvFormula> {

    @Override
    protected void initFormula() {

    }

    @Override
    protected void execCalculate(List<LyvFormula> formulas) {

        formulas.forEach(formula->{
            ParamList paramList = formula.getParamList();
            String paramItem = paramList.get(0).toString();
            String[] split = paramItem.split("@");
            // Only the part after the first '@' is used as the field name, so a parameter without
            // '@' makes split[1] throw.
            String fromField=split[1];
            Object value=null;
            IntrRow lastMergeRow = (IntrRow)_ctx.getProperty("lastMergeRow");
            // With no last merged row, or a row without data, the formula is filled back with
            // null.
            if(lastMergeRow!=null && lastMergeRow.getData()!=null){
                value = lastMergeRow.getData().get(fromField);
            }
            formula.fillBack(value);
        });
    }
}
