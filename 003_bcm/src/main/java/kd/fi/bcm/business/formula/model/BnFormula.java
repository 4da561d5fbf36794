/*
 * Keys a Bn formula by joining its parameters with '#', so parameters a and b give "a#b". fillBack
 * either reads the result map under that key or takes a BigDecimal directly.
 */
package kd.fi.bcm.business.formula.model;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.Map;

public class BnFormula extends Formula {
    @Override
    public void fillBack(Map<String, Object> result) {
        setValue(result.get(getKey()));
    }

    @Override
    public String getKey() {
        return Joiner.on('#').join(getParamList());
    }

    @Override
    public String getName() {
        return FormulaEnum.Bn.name();
    }

    public void fillBack(BigDecimal value){
        setValue(value);
    }
}
