// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class DiscretePointScopeItem extends MetadataItem {
    private String[] dimensions;
    private final List<String> points = new ArrayList<>();

    public static DiscretePointScopeItem create(String[] dimensions) {
        return create(null, dimensions);
    }

    public static DiscretePointScopeItem create(String name, String[] dimensions) {
        DiscretePointScopeItem item = new DiscretePointScopeItem();
        item.setName(name);
        item.dimensions = dimensions;
        return item;
    }

    public void add(String point) {
        points.add(point);
    }

    public String[] getDimensions() {
        return dimensions;
    }

    public List<String> getPoints() {
        return points;
    }
}
