/*
 * Holds formula result rows in insertion order for iteration. Rows enter only through addRow as
 * FormulaRow, and getRows hands back the live list, so changes a caller makes to it show through
 * here.
 */
package kd.fi.bcm.business.integrationnew.provider.formula;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * 返回的结果集
 */
public class FormulaDataSet implements IDataSet<IRow> {

    private List<IRow> rows;


    public FormulaDataSet() {
        rows = new ArrayList<>(10);
    }

    public void addRow(FormulaRow row) {
        rows.add(row);
    }

    @Override
    public Iterator<IRow> iterator() {
        return rows.iterator();
    }

    public List<IRow> getRows() {
        return rows;
    }


    public int getSize() {
        return rows == null ? 0 : rows.size();
    }
}
