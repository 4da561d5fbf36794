/*
 * Keys a Dvb formula by joining its parameters with '#'. fillBack takes the value stored in the
 * result map under that key, or takes a BigDecimal directly through the overload.
 */
package kd.fi.bcm.business.formula.model;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.Map;

public class DvbFormula  extends Formula {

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
        return FormulaEnum.Dvb.name();
    }

    public void fillBack(BigDecimal value){
        setValue(value);
    }
}
