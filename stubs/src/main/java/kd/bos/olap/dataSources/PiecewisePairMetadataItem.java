// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class PiecewisePairMetadataItem extends MetadataItem {
    private int type;
    private String scopeName;
    private final List<AggFactorMetadataItem> factors = new ArrayList<>();

    public PiecewisePairMetadataItem(String name) {
        super(name);
    }

    public static PiecewisePairMetadataItem create(String name, int type, String scopeName) {
        PiecewisePairMetadataItem item = new PiecewisePairMetadataItem(name);
        item.type = type;
        item.scopeName = scopeName;
        return item;
    }

    public PiecewisePairMetadataItem addFactor(String member, AggOperators operator) {
        factors.add(new AggFactorMetadataItem(member, operator));
        return this;
    }

    public int getType() {
        return type;
    }

    public String getScopeName() {
        return scopeName;
    }

    public List<AggFactorMetadataItem> getFactors() {
        return factors;
    }
}
