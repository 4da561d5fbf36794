// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AggExpressionItem implements Serializable {
    private String left;
    private final List<AggPair> right = new ArrayList<>();

    public AggExpressionItem() {
    }

    public AggExpressionItem(String left) {
        this.left = left;
    }

    public String getLeft() {
        return left;
    }

    public void addExpressRight(AggPair pair) {
        right.add(pair);
    }

    public List<AggPair> getRight() {
        return right;
    }
}
