/*
 * Keeps IRow entries in a list and iterates over them, starting either with one empty row or empty
 * at a given capacity.
 */
package kd.fi.bcm.business.integrationnew.provider.eas2my;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

public class GLBalanceDataSetImpl implements IDataSet<IRow> {

    private List<IRow> rows;

    /**
     * The no-argument form always starts as a one-row set.
     */
    public GLBalanceDataSetImpl() {
        rows = new ArrayList<>(1);
        GLBalanceRowImpl row = new GLBalanceRowImpl();
        addRow(row);
    }

    public GLBalanceDataSetImpl(int size) {
        rows = new ArrayList<>(size);
    }

    public final void addRow(GLBalanceRowImpl row) {
        rows.add(row);
    }

    @Override
    public Iterator<IRow> iterator() {
        return rows.iterator();
    }
}
