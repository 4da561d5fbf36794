/*
 * Adds to ScopeInfo a set of filters on an extended data model and that model's number. Both
 * constructors go through ScopeInfo's empty default, so the inherited cube filters start empty;
 * the model number stays null until set.
 */
package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A scope on an extended data model.
 */
public class XDMScopeInfo extends ScopeInfo {

    private Collection<XDMDimensionFilterItem> xdmFilters;

    private String extendsmodelNumber;

    public XDMScopeInfo() {
        this(new ArrayList<>());
    }

    public XDMScopeInfo(Collection<XDMDimensionFilterItem> xdmFilters) {
        this.xdmFilters = xdmFilters;
    }

    public Collection<XDMDimensionFilterItem> getXdmFilters() {
        return xdmFilters;
    }

    public String getExtendsmodelNumber() {
        return extendsmodelNumber;
    }

    public void setExtendsmodelNumber(String extendsmodelNumber) {
        this.extendsmodelNumber = extendsmodelNumber;
    }
}
