/*
 * Collects rows in an array list in the order addRow receives them and returns them through
 * iterator; a new set starts empty, which the providers return when no query is built.
 */
package kd.fi.bcm.business.integrationnew.provider.my2eas;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

public class BCMDataSet implements IDataSet<IRow>{
    private List<IRow> rows;

    public BCMDataSet(){
        this.rows = new ArrayList<>();
    }

    public void addRow(BCMRow row){
        this.rows.add(row);
    }

    @Override
    public Iterator<IRow> iterator() {
        return this.rows.iterator();
    }
}
