// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectCommandInfo extends CommandInfo {
    private List<String> dimensions = new ArrayList<>();
    private List<String> measures = new ArrayList<>();
    private final List<DimensionFilterItem> filter = new ArrayList<>();
    private int top;
    private boolean excludeDynamicCalcResult;
    private boolean includeDynamicMemberWhenNullFilter;

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = dimensions;
    }

    public void addDims(String... dims) {
        dimensions.addAll(Arrays.asList(dims));
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void setMeasures(List<String> measures) {
        this.measures = measures;
    }

    public void addMeasures(String... measures) {
        this.measures.addAll(Arrays.asList(measures));
    }

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public void addFilter(String dimension, String... members) {
        filter.add(new DimensionFilterItem(dimension, members));
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public boolean getExcludeDynamicCalcResult() {
        return excludeDynamicCalcResult;
    }

    public void setExcludeDynamicCalcResult(boolean excludeDynamicCalcResult) {
        this.excludeDynamicCalcResult = excludeDynamicCalcResult;
    }

    public boolean getIncludeDynamicMemberWhenNullFilter() {
        return includeDynamicMemberWhenNullFilter;
    }

    public void setIncludeDynamicMemberWhenNullFilter(boolean includeDynamicMemberWhenNullFilter) {
        this.includeDynamicMemberWhenNullFilter = includeDynamicMemberWhenNullFilter;
    }

    @Override
    public String toString() {
        return "select " + dimensions + " " + measures + " where " + filter + (top > 0 ? " top " + top : "");
    }
}
