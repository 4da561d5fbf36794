/*
 * Represents a reference to one named cell, and its readiness check looks only at that cell. A
 * clone can be set to print just the reference name instead of the base rendering.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;

public class ReferenceFormula extends NormalFormula implements IReference {

    private String refName;

    private boolean onlyShowRefName = false;

    public ReferenceFormula(){

    }

    @Override
    public String getName() {
        return "CELLREF";
    }

    public String getRefName() {
        return refName;
    }

    public void setRefName(String refName) {
        this.refName = refName;
    }

    @Override
    public boolean hasCalcAllRefCell(ICalContext ctx) {
        return this.hasCalcRefCell(ctx, this.refName);
    }

    /**
     * The copy receives only refName and the given display flag. No state from the parent class is
     * copied here.
     */
    public ReferenceFormula clone(Boolean onlyShowRefName) {
        ReferenceFormula r = new ReferenceFormula();
        r.refName = refName;
        r.onlyShowRefName = onlyShowRefName;
        return r;
    }

    @Override
    public String toString() {
        // onlyShowRefName starts false and only clone can set it, so ordinary instances always use
        // the base class rendering.
        if(onlyShowRefName){
            return refName;
        }
        return super.toString();
    }
}
