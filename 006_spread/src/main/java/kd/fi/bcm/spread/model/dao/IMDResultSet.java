/*
 * Contract for an in-memory multi-dimensional result set that is filled from a JDBC ResultSet,
 * walked with a cursor through next and beforeFirst, read by column name, and looked up by a key
 * built from metadata columns.
 */
package kd.fi.bcm.spread.model.dao;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * 多维数据的结果集
 * 
 * 
 */
public interface IMDResultSet {

	boolean next() throws SQLException;

	void beforeFirst();

	void populate(ResultSet rs) throws SQLException;

	int getFetchSize();

	String getString(String colName) throws SQLException;

	Date getDate(String colName) throws SQLException;

	BigDecimal getBigDecimal(String colName) throws SQLException;

	int getInt(String colName) throws SQLException;

	Row getRow();

	void close();

	Row getRowFromCache(String key);

	void cacheThroughMetaData(MDResultSetMetaData meta);
}
