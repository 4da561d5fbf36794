/*
 * Pairs a multidimensional name with its column position; toString prints both, e.g. "idx:2
 * name:Entity".
 */
package kd.fi.bcm.business.sql;

public class MDColumn {
	
	private String name;
	
	private int colIndex;
	
	public MDColumn(String name,int colIndex) {
		this.name = name;
		this.colIndex = colIndex;
	}

	public String getMdName() {
		return name;
	}

	public int getColIndex() {
		return colIndex;
	}
	
	@Override
	public String toString() {
		return String.format("idx:%d name:%s", colIndex,name );
	}
	
}
