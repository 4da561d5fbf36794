// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        Set<Object> ids = new LinkedHashSet<>();
        for (ListSelectedRow r : this) {
            ids.add(r.getPrimaryKeyValue());
        }
        return ids.toArray();
    }

    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        return this;
    }
}
