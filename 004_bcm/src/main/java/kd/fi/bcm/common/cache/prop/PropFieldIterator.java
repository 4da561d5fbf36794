/*
 * Supplies the fixed list of ten property field names, dpropertyid1 through dpropertyid10, built
 * once in the static initializer.
 */
package kd.fi.bcm.common.cache.prop;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * description: 属性遍历
 **/
public class PropFieldIterator {

    private static final List<String> fields = new ArrayList<>(10);

    private static final String fieldPrefix = "dpropertyid";

    static {
        for (int i = 1; i <= 10; i++) {
            fields.add(fieldPrefix + i);
        }
    }

    public static Iterator<String> iterator() {
        return fields.iterator();
    }

    public static List<String> getFieldMapList() {
        // Returns a copy, so callers cannot change the shared list; iterator() walks the shared
        // list itself.
        return new ArrayList<>(fields);
    }
}
