// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class MultiDimensionAggExpressionItem extends AggExpressionItem {
    private final List<AggAxis> axes = new ArrayList<>();

    public void addAxis(AggAxis axis) {
        axes.add(axis);
    }

    public List<AggAxis> getAxes() {
        return axes;
    }
}
