/*
 * A node of the organization chart that links both ways: down through an ordered children list and
 * up through a parents collection. The setters only store references, so keeping the two sides
 * consistent is up to whoever builds the graph. Java serialization follows both links and writes
 * each object once, so the cycles they form still serialize.
 */
package kd.fi.bcm.business.invest.orgchart;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 组织关系图节点：组织编码、名称、直接股比、子节点、最小股权股东
 */
public class NodeModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String name;

    /**
     * Kept as text; nothing here parses or checks it.
     */
    private String percent;

    private List<NodeModel> children;

    private Collection<NodeModel> parents;

    private Map<String, String> minHolders;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPercent() {
        return percent;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }

    public List<NodeModel> getChildren() {
        return children;
    }

    public void setChildren(List<NodeModel> children) {
        this.children = children;
    }

    public Collection<NodeModel> getParents() {
        return parents;
    }

    public void setParents(Collection<NodeModel> parents) {
        this.parents = parents;
    }

    public Map<String, String> getMinHolders() {
        return minHolders;
    }

    public void setMinHolders(Map<String, String> minHolders) {
        this.minHolders = minHolders;
    }
}
