/*
 * Ordered, growable list of value items for one mapped row; it keeps duplicates and hands out its
 * live backing list.
 */
package kd.fi.bcm.business.integrationnew.model.value;

import java.util.ArrayList;
import java.util.List;

public class ValueList {
    private List<IValueItem> values = new ArrayList<>(1);

    public void addValue(IValueItem value) {
        values.add(value);
    }

    public List<IValueItem> getValueList() {
        return values;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }
}
