/*
 * Ordered list of column names whose values, joined in this order, form the row lookup key of
 * MDResultSet; toArray returns a new array.
 */
package kd.fi.bcm.spread.model.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * stores the columns metadata of the resultset.
 * 
 * 
 */
public class MDResultSetMetaData {

	private List<String> colMetaData = new ArrayList<String>();

	public void addColumMeta(String columnName) {
		colMetaData.add(columnName);
	}

	public String getColumnName(int i) {
		return colMetaData.get(i);
	}

	public String[] toArray() {
		return colMetaData.toArray(new String[0]);
	}
}
