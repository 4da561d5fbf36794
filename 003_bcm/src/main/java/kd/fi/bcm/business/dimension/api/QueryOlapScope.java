/*
 * A filter of an OLAP data query: a dimension, its member numbers and one range code for them. All
 * three are null until set.
 */
package kd.fi.bcm.business.dimension.api;

import java.io.Serializable;
import java.util.List;

/**
 * A filter of an OLAP data query: the dimension, its member numbers and the range code applied to
 * each of them (empty for the members themselves).
 */
public class QueryOlapScope implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dim;
    private List<String> val;
    /**
     * A single code for the whole list, applied to each member in val.
     */
    private String scope;

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public List<String> getVal() {
        return val;
    }

    public void setVal(List<String> val) {
        this.val = val;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
