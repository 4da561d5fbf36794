// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private FilterParameter filterParameter;
    private List<QFilter> fastQFilters = new java.util.ArrayList<>();
    private Map<String, Object> filterValues;

    public SearchClickEvent(Object source) {
        super(source);
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }
}
