/*
 * Keys an Esp formula by joining its parameters with '#', so the single parameter in the class
 * example gives a key equal to that parameter's text. fillBack reads the value stored under that
 * key, or takes a BigDecimal directly.
 */
package kd.fi.bcm.business.formula.model;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 例子：
 * ESP(1-FI:5.0-562088875972279:291240659202516:31:0)
 */
public class EspFormula extends Formula {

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
        return FormulaEnum.Esp.name();
    }

    public void fillBack(BigDecimal value){
        setValue(value);
    }
}
