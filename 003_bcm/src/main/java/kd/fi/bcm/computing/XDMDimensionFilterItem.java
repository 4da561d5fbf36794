/*
 * Plain holder for one extended-data-model filter. Name, condition and values are fixed at
 * construction, and the values list is kept by reference, not copied.
 */
package kd.fi.bcm.computing;

import java.util.List;

/**
 * A filter on a field or dimension of an extended data model: name, condition (such as "in",
 * "like", "is null") and the values.
 */
public class XDMDimensionFilterItem {

    private String name;

    private String condition;

    private List<Object> values;

    public XDMDimensionFilterItem(String name, String condition, List<Object> values) {
        this.name = name;
        this.condition = condition;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public String getCondition() {
        return condition;
    }

    public List<Object> getValues() {
        return values;
    }
}
