/*
 * Fills each formula with a value looked up in a map stored on the context.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.model.GevFormula;
import kd.fi.bcm.business.formula.param.ParamList;

/**
 * 穿透取值
 */
public class GevCalculate extends AbstractCalculate<GevFormula> {


    @Override
    protected void initFormula() {

    }

    @Override
    protected void execCalculate(List<GevFormula> formulas) {

        formulas.forEach(formula-> {
            ParamList paramList = formula.getParamList();
            String paramItem = paramList.get(0).toString();
            // The first parameter has the form name@key: name selects the context property, which
            // must be a Map, and key selects the entry whose value is filled back.
            String[] split = paramItem.split("@");
            String extModel=split[0];
            String extDim=split[1];
            Map<String,Object> intrRow= (Map<String,Object>)_ctx.getProperty(extModel);
            Object value = intrRow.get(extDim);
            formula.fillBack(value);
        });
    }
}
