/*
 * ArrayList that also keeps a HashMap from element to position, filled by add, so indexOf answers
 * by hash lookup instead of a scan.
 */
package kd.fi.bcm.common.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class QuickSearchList<E> extends ArrayList<E> {
    /*
     * 便捷ArrayList，提高indexOf方法效率
     */
    public Map<Object, Integer> indexMap = new HashMap<>();
    public QuickSearchList() {
        super();
    }

    public QuickSearchList(Collection<? extends E> c) {
        for (E e : c) {
            add(e);
        }
    }

    public final boolean add(E e) {
        // A duplicate overwrites the earlier entry, so indexOf returns the element's last
        // position, not its first.
        indexMap.put(e, size());
        return super.add(e);
    }

    public int indexOf(Object o) {
        if (indexMap.containsKey(o))
            return indexMap.get(o);
        else
            return -1;
    }

    public Map<Object, Integer> getIndexMap() {
        return indexMap;
    }



}
