/*
 * A sorted, deduplicated set of permission items, ordered by MembPermItem's sort key, with a
 * filter by permission type.
 */
package kd.fi.bcm.business.permission.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import kd.fi.bcm.common.enums.PermEnum;

public class MembPermItemList extends TreeSet<MembPermItem> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 返回权限类型等于type的权控项
     *
     * @param type
     * @return
     */
    public List<MembPermItem> searchPermItemByPermType(PermEnum type) {
        // Scans the whole set on each call and returns a new list in set order, so callers may add
        // to it without touching the set.
        List<MembPermItem> lst = new ArrayList<>();
        this.forEach(e -> {
            if (type == e.getPermType()) {
                lst.add(e);
            }
        });
        return lst;
    }
}
