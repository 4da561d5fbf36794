/*
 * A serializable test on one source member string, kept in sets per key by CellSetResultSet.
 */
package kd.fi.bcm.business.sql;

import java.io.Serializable;

public interface ISqlLazyFilter extends Serializable{

	public boolean filter(String sourceMem);
	
}
