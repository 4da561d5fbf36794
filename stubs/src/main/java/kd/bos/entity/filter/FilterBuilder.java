// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreEmpty) {
        qFilter = null;
        if (condition != null) {
            for (FilterCondition.SimpleFilterRow row : condition.getFilterRow()) {
                if (ignoreEmpty && row.getValue() == null) {
                    continue;
                }
                QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
                qFilter = qFilter == null ? f : row.isOr() ? qFilter.or(f) : qFilter.and(f);
            }
        }
        if (qFilter == null) {
            qFilter = QFilter.of("1 = 1");
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
