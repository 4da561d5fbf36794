/*
 * Balances a row list against a total by appending a difference row when the rows fall short or
 * exceed it. Each formula is filled back with a member value either way.
 */
package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.model.MfFormula;
import kd.fi.bcm.business.formula.param.ParamList;

/**
 * 生成差异数行
 */
public class MfCalculate extends AbstractCalculate<MfFormula> {

    @Override
    protected void initFormula() {

    }

    @Override
    protected void execCalculate(List<MfFormula> formulas) {

        formulas.forEach(formula -> {
            ParamList paramList = formula.getParamList();
            String dValue = paramList.get(0).toString();
            // Parameter 0 is the dimension value of any new row; the dimension name comes from the
            // context property dim.
            String dimName = (String) _ctx.getProperty("dim");

            //公司数据
            String paramItem = paramList.get(1).toString();
            String[] split = paramItem.split("@");
            String extModel = split[0];
            String extDim = split[1];
            Map<String, Object> intrRow = (Map<String, Object>) _ctx.getProperty(extModel);

            //源数据
            String paramItem2 = paramList.get(2).toString();
            // Parameters 1 to 3 each have the form name@key. Parameter 1 reads the value that is
            // filled back, parameter 2 the total, and parameter 3 names the row list stored as
            // name_list.
            String[] split2 = paramItem2.split("@");
            String extModel2 = split2[0];
            String extDim2 = split2[1];
            Map<String, Object> intrRow2 = (Map<String, Object>) _ctx.getProperty(extModel2);


            //创建的差异数所在的集合对象
            String paramItem3 = paramList.get(3).toString();
            String[] split3 = paramItem3.split("@");
            String extModel3 = split3[0];
            String extDim3 = split3[1];
            List<Map<String, Object>> rowList = (List<Map<String, Object>>) _ctx.getProperty(extModel3 + "_list");

            Object memValue = intrRow.get(extDim);

            BigDecimal value = (BigDecimal) intrRow2.get(extDim2); //公司的值
            value = value == null ? BigDecimal.ZERO : value;

            //各行值合计
            BigDecimal sum = BigDecimal.ZERO;
            for (Map<String, Object> rowMap : rowList) {
                BigDecimal v = (BigDecimal) rowMap.get(extDim3);
                v = v == null ? BigDecimal.ZERO : v;

                sum = sum.add(v);
            }
            // The difference is rounded to 10 places HALF_DOWN. E.g. a total of 100 with rows of
            // 60 and 30 gives 10, so a row flagged isDiffRow holding 10 under the row key is
            // appended.
            BigDecimal result = value.subtract(sum).setScale(10, RoundingMode.HALF_DOWN);
            if (result.compareTo(BigDecimal.ZERO) != 0) {
                Map<String, Object> mapRow = new HashMap<>();

                mapRow.put(dimName, dValue);
                mapRow.put(extDim3, result);

                mapRow.put("isDiffRow", true);  //特殊标识

                // The list itself is changed, so a later formula on the same list also sums this
                // row and finds no difference.
                rowList.add(mapRow); //创建差异数行
            }
            formula.fillBack(memValue);

        });


    }
}
