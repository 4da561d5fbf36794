/*
 * Holds the dimension filters that run and agg apply to their cube queries. The collection is kept
 * and returned by reference, and the empty default filters nothing.
 */
package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.olap.dataSources.DimensionFilterItem;

/**
 * A range of dimension members a script works on: one filter per dimension.
 */
public class ScopeInfo {

    private Collection<DimensionFilterItem> filters;

    public ScopeInfo() {
        this(new ArrayList<>());
    }

    public ScopeInfo(Collection<DimensionFilterItem> filters) {
        this.filters = filters;
    }

    public Collection<DimensionFilterItem> getFilters() {
        return filters;
    }
}
