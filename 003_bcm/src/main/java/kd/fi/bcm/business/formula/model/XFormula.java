/*
 * Formula named X whose value is set directly to whatever object fillBack(Object) receives; the
 * map overload does nothing and getKey returns null.
 */
package kd.fi.bcm.business.formula.model;

import java.util.Map;

public class XFormula extends Formula {
    public static final String NAME = "X";

    @Override
    public String getName() {
        return "X";
    }

    @Override
    public void fillBack(Map<String, Object> result) {

    }

    public void fillBack(Object result) {
        this.setValue(result);
    }

    @Override
    public String getKey() {
        return null;
    }
}
