// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AggAxis implements Serializable {
    private String mainDimensionName;
    private final List<AggExpressionItem> expressionItems = new ArrayList<>();

    public String getMainDimensionName() {
        return mainDimensionName;
    }

    public void setMainDimensionName(String mainDimensionName) {
        this.mainDimensionName = mainDimensionName;
    }

    public void addExpressionItem(AggExpressionItem item) {
        expressionItems.add(item);
    }

    public List<AggExpressionItem> getExpressionItems() {
        return expressionItems;
    }
}
