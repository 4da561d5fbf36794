// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class ListFilterParameter extends FilterParameter {
    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        setQFilters(qFilters == null ? new ArrayList<>() : new ArrayList<>(qFilters));
        setOrderBy(orderBy);
    }

    public void setQFilter(String expression) {
        getQFilters().add(QFilter.of(expression));
    }
}
