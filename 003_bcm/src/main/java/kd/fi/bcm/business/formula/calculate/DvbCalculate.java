/*
 * Allocates a before-change value in proportion to a change value's share of its total, reading
 * all inputs from context properties named by the parameters. Each parameter has the form
 * prefix@field. The prefix names a row map in the context, and for the second parameter
 * prefix_list also names the list of rows to total. The part after @ names the field read from
 * those rows.
 */
package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.model.DvbFormula;
import kd.fi.bcm.business.formula.param.ParamList;

public class DvbCalculate extends AbstractCalculate<DvbFormula> {

    @Override
    protected void execCalculate(List<DvbFormula> formulas) {
        // l(变动前)，m(变动)
        formulas.forEach(formula -> {
            ParamList paramList = formula.getParamList();
            String paramItem = paramList.get(0).toString(); //l.f1001@child
            // A parameter without '@' leaves split[1] out of range, so the formula fails with an
            // exception.
            String[] split = paramItem.split("@");
            String extModel = split[0];
            String extDim = split[1];
            @SuppressWarnings("unchecked")
			Map<String, Object> intrRow = (Map<String, Object>) _ctx.getProperty(extModel); // l

            String paramItem2 = paramList.get(1).toString();
            String[] split2 = paramItem2.split("@");
            String extModel2 = split2[0]; // m
            String extDim2 = split2[1];
            @SuppressWarnings("unchecked")
			Map<String, Object> intrRow2 = (Map<String, Object>) _ctx.getProperty(extModel2); // m
            List<Map<String, Object>> rowList = (List<Map<String, Object>>) _ctx.getProperty(extModel2 + "_list"); // m

            BigDecimal dValue = (BigDecimal) intrRow.get(extDim); // l.f1001@child
            BigDecimal eValue = (BigDecimal) intrRow2.get(extDim2); // m.f1002@parent
            // Null change values, both in the current row and in every listed row, count as zero.
            eValue = eValue == null ? BigDecimal.ZERO : eValue;
            BigDecimal sum = BigDecimal.ZERO;
            //合计值
            for (Map<String, Object> rowMap : rowList) {
                BigDecimal v = (BigDecimal) rowMap.get(extDim2);
                v = v == null ? BigDecimal.ZERO : v;
                sum = sum.add(v);
            }
            BigDecimal result;
            //变动前l.f1001@child * (m.f1002@parent / 合计m.f1002@parent)
            if (dValue == null) {
                result = eValue;
            } else if (sum.signum() == 0) {
                result = BigDecimal.ZERO;
            } else {
                // Example: l=100, m=30, total 120 gives 100 * 0.25 = 25. A zero total is
                // handled above and yields zero.
                result = dValue.multiply(eValue.divide(sum, 15, RoundingMode.HALF_DOWN)).setScale(10, RoundingMode.HALF_DOWN);
            }
            formula.fillBack(result);
        });

    }

    @Override
    protected void initFormula() {

    }

}
