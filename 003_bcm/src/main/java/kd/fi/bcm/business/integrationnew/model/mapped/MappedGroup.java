/*
 * Growable list of MappedRow objects, filled with addMappedRow and read by iteration or rowSize;
 * rows keep insertion order and duplicates.
 */
package kd.fi.bcm.business.integrationnew.model.mapped;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/***
 * 映射数据
 * 
 */
public class MappedGroup implements Iterable<MappedRow>, Serializable {

    private static final long serialVersionUID = 1L;

    private List<MappedRow> rows = new ArrayList<MappedRow>(1);

    public void addMappedRow(MappedRow row) {
        rows.add(row);
    }

    @Override
    public Iterator<MappedRow> iterator() {
        return rows.iterator();
    }

    public int rowSize() {
        return rows.size();
    }

}
