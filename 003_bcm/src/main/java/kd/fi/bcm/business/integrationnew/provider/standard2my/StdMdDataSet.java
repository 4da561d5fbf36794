/*
 * Holds rows in insertion order in an ArrayList and hands them to IDataSet consumers through
 * iterator, while providers fill it with addRow or addAll.
 */
package kd.fi.bcm.business.integrationnew.provider.standard2my;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

public class StdMdDataSet implements IDataSet<IRow> {

	private List<IRow> rows;

	public StdMdDataSet() {
		rows = new ArrayList<>();
	}

	public void addRow(StdMdRow row) {
		rows.add(row);
	}

	public void addAll(List<IRow> datas) {
		rows.addAll(datas);
	}

	@Override
	public Iterator<IRow> iterator() {
		return this.rows.iterator();
	}

	public int getSize() {
		return rows == null ? 0 : rows.size();
	}

	/**
	 * Returns the live list, so changes made through it show up in later iteration and in getSize.
	 */
	public List<IRow> getRows() {
		return rows;
	}
}
