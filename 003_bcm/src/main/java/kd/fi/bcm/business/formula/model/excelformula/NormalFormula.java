/*
 * Base for the function nodes here. Each node is keyed by its UUID, and fillBack takes its value
 * from the result map entry under that key, or null when the key is absent.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import java.util.Map;

import kd.fi.bcm.business.formula.model.Formula;

public abstract class NormalFormula extends Formula {

    @Override
    public void fillBack(Map<String, Object> result) {
        this.setValue(result.get(getKey()));
    }

    @Override
    public String getKey() {
        return this.getUUID();
    }
}
