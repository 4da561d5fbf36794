/*
 * Carries a formula whose name is given at runtime through setFormulaName and which is keyed by
 * its UUID. fillBack ignores the result map, so no value is written back here.
 */
package kd.fi.bcm.business.formula.model.external;

import java.util.Map;

import kd.fi.bcm.business.formula.model.Formula;

public class ExternalFormula extends Formula {

    private String name;

    @Override
    public void fillBack(Map<String, Object> result) {

    }


    @Override
    public String getKey() {
        return getUUID();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setFormulaName(String fname) {
        this.name = fname;
    }

}
