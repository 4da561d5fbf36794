// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

public class AggFactorMetadataItem extends MetadataItem {
    private String id;
    private AggOperators operator;

    public AggFactorMetadataItem(String name, AggOperators operator) {
        super(name);
        this.operator = operator;
    }

    public AggFactorMetadataItem(String id, String name, AggOperators operator) {
        this(name, operator);
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public AggOperators getOperator() {
        return operator;
    }
}
