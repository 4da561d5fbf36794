/*
 * Keys the formula by joining its parameters with '#' and fills its value from the result map
 * under that key. A key with no entry leaves the value null.
 */
package kd.fi.bcm.business.formula.model;

import com.google.common.base.Joiner;

import java.util.Map;

public class GetInvPerFormula extends Formula{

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
        return FormulaEnum.Getinvper.name();
    }

}
