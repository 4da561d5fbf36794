// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class ComputingCommandInfo extends CommandInfo {
    private String mainMeaName;
    private List<DimensionFilterItem> filter = new ArrayList<>();
    private final List<AggExpressionItem> expressions = new ArrayList<>();

    public void setMainMeaName(String mainMeaName) {
        this.mainMeaName = mainMeaName;
    }

    public String getMainMeaName() {
        return mainMeaName;
    }

    public void addFilter(String dimension, String... members) {
        filter.add(new DimensionFilterItem(dimension, members));
    }

    public void setFilter(List<DimensionFilterItem> filter) {
        this.filter = filter;
    }

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public void addExpression(AggExpressionItem item) {
        expressions.add(item);
    }

    public List<AggExpressionItem> getExpressions() {
        return expressions;
    }
}
