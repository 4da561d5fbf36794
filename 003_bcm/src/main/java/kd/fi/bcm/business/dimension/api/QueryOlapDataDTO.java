/*
 * Serializable parameter bean for an OLAP data query. It holds a fixed dimension map, a list of
 * QueryOlapScope filters, flags for null values, dynamic data and names, and the set of dimensions
 * to show. It has plain accessors only.
 */
package kd.fi.bcm.business.dimension.api;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueryOlapDataDTO implements Serializable {

    private static final long serialVersionUID = 1911273118959276057L;

    /**
     * fixDim and filters start as null and stay null until they are set.
     */
    private Map<String, String> fixDim;
    private List<QueryOlapScope> filters;
    private boolean includeNull;
    private boolean excludeDynaData;
    /**
     * Starts as an empty HashSet, so getShowDims returns a set, not null, unless setShowDims is
     * given null.
     */
    private Set<String> showDims = new HashSet<>(16);
    private boolean includeName;

    public Map<String, String> getFixDim() {
        return fixDim;
    }

    public void setFixDim(Map<String, String> fixDim) {
        this.fixDim = fixDim;
    }

    public List<QueryOlapScope> getFilters() {
        return filters;
    }

    public void setFilters(List<QueryOlapScope> filters) {
        this.filters = filters;
    }

    public boolean isIncludeNull() {
        return includeNull;
    }

    public void setIncludeNull(boolean includeNull) {
        this.includeNull = includeNull;
    }

    public boolean isExcludeDynaData() {
        return excludeDynaData;
    }

    public void setExcludeDynaData(boolean excludeDynaData) {
        this.excludeDynaData = excludeDynaData;
    }

    public Set<String> getShowDims() {
        return showDims;
    }

    /**
     * Stores the caller's set by reference, so later changes the caller makes to that set are seen
     * here.
     */
    public void setShowDims(Set<String> showDims) {
        this.showDims = showDims;
    }

    public boolean isIncludeName() {
        return includeName;
    }

    public void setIncludeName(boolean includeName) {
        this.includeName = includeName;
    }
}
