package kd.fi.bcm.spread.model.dao;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * stores the data of a single row.this is a building
 * block of record set
 * 
 * 
 */
public class Row {

	/**
	 * Values are keyed by column name. A repeated name overwrites the earlier value, and null
	 * values are allowed.
	 */
	private Map<String, Object> map = new HashMap<String, Object>();
        
	public Row()
	
	{
		
	}
	
	public void addColumn(String columnName, Object value){
		map.put(columnName, value);
	}
	
	public Object getColValue(String columnName){
		return map.get(columnName);
	}

	public boolean constainColName(String columnName){
		return map.containsKey(columnName);
	}
	
	/**
	 * Gets all the column names in the row.
	 * 
	 * @return column namess
	 */
	public Set<String> getColNameSet(){
		// Returns the live key view, so changes to it change the row.
		return map.keySet();
	}
	
	@Override
	public String toString(){
		return map.toString();
	}
}
