/*
 * Holds a query result fully in memory as an array of Row maps, read through a one-based cursor in
 * the style of a JDBC ResultSet. populate copies every column of every row from a live ResultSet.
 * When metadata is given, populate also maps the joined values of the metadata columns to the row
 * index, and getRowFromCache uses that map. cacheThroughMetaData can build the same lookup later
 * from the stored rows. The typed getters convert the current row's raw values with
 * TypeConversionUtils.
 */
package kd.fi.bcm.spread.model.dao;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.sql.util.TypeConversionUtils;

public class MDResultSet implements IMDResultSet {

	// Cursor is before first, 0 position by default
	protected int cursorPos = 0;
	/**
	 * Number of rows read. The cursor runs from 0 (before first) to numRows + 1 (after last), and
	 * a cursor value of n reads rows[n - 1].
	 */
	protected int numRows = 0;
	protected Row[] rows;
	protected MDResultSetMetaData metaData;
	/**
	 * Maps a key of joined metadata column values to an index into rows; a later row with the same
	 * key replaces the earlier index.
	 */
	protected Map<String, Integer> cache;

	public MDResultSet() {
		
	}
	
	public MDResultSet(MDResultSetMetaData metaData) {
		this.metaData = metaData;
	}

	@Override
	public boolean next() throws SQLException {
		// Positions outside 0..numRows+1 are rejected. Once past the end, further calls return
		// false without moving the cursor.
		if (cursorPos < 0 || cursorPos > (numRows + 1)) {
			throw new SQLException("Invalid Cursor position");
		}
		return internalNext();
	}

	protected boolean internalNext() {
		boolean flag = false;
		if (cursorPos < numRows) {
			cursorPos++;
			flag = true;
		} else if (cursorPos == numRows) {
			cursorPos++; // Now after last
			flag = false;
		}
		return flag;
	}

	@Override
	public void beforeFirst() {
		cursorPos = 0;
	}

	@Override
	public void populate(ResultSet rs) throws SQLException {
		ResultSetMetaData RSMD = rs.getMetaData();
		int colCount = RSMD.getColumnCount();
		
		int currentRowIndex = -1;
		// The initial capacity comes from the driver's fetch size hint. The array grows as rows
		// are read and is trimmed afterwards, so numRows counts the rows actually read.
		rows = new Row[rs.getFetchSize()];
		numRows = 0;

		StringBuilder temp = new StringBuilder();
		while (rs.next()) {
			currentRowIndex++;
			// Growth example: a fetch size of 0 starts with an empty array, so the capacity goes
			// 1, 3, 7 as rows arrive.
			if (currentRowIndex >= rows.length) {
				rows = Arrays.copyOf(rows, rows.length * 2 + 1);
			}
			rows[currentRowIndex] = new Row();
			for (int i = 1; i <= colCount; i++) {
				String colName = RSMD.getColumnName(i);
				rows[currentRowIndex].addColumn(colName, rs.getObject(colName));
			}
			
			// cacheing the rows
			if (metaData != null) {
				if (cache == null) {
					cache = new HashMap<String, Integer>();
				}
				temp.setLength(0);
				for (String n : metaData.toArray()) {
					temp.append(rs.getString(n));
				}
				cache.put(temp.toString(), currentRowIndex);
			}
		}
		// Trims to exactly the rows read; with no rows this leaves a zero-length array and numRows
		// 0.
		rows = Arrays.copyOf(rows, currentRowIndex + 1);
		numRows = currentRowIndex + 1;
	}

	@Override
	public int getFetchSize() {
		// After populate the array is trimmed, so this returns the row count rather than the
		// driver's hint; before populate or after close it returns 0.
		return rows == null ? 0 : rows.length;
	}

	@Override
	public String getString(String colName) throws SQLException {
		checkCursor();
		Object obj = getCurrRow().getColValue(colName);
		return TypeConversionUtils.objToString(obj);
	}

	@Override
	public Date getDate(String colName) throws SQLException {
		checkCursor();
		Object obj = getCurrRow().getColValue(colName);
		return TypeConversionUtils.objToDate(obj);
	}

	@Override
	public BigDecimal getBigDecimal(String colName) throws SQLException {
		checkCursor();
		Object obj = getCurrRow().getColValue(colName);
		return TypeConversionUtils.objToBigDecimal(obj);
	}

	@Override
	public int getInt(String colName) throws SQLException {
		checkCursor();
		Object obj = getCurrRow().getColValue(colName);
		return TypeConversionUtils.objToInt(obj);
	}

	/**
	 * 对光标位置进行检查
	 * 
	 * @throws SQLException
	 *             如果光标无效
	 */
	protected void checkCursor() throws SQLException {
		if (isAfterLast() || isBeforeFirst()) {
			throw new SQLException("Invalid cursor position");
		}
	}

	private Row getCurrRow() {
		// The cursor is one-based, so a cursor of 1 reads rows[0].
		return rows[cursorPos - 1];
	}

	/**
	 * 判断当前光标是否在数据记录之后
	 * 
	 * @return true，如果光标在行之后
	 */
	private boolean isAfterLast() {
		return cursorPos == (numRows + 1) && numRows > 0;
	}

	/**
	 * 判断当前光标是否在数据记录之前
	 * 
	 * @return true，如果光标在记录之前
	 */
	private boolean isBeforeFirst() {
		return cursorPos == 0 && numRows > 0;
	}

	@Override
	public Row getRow() {
		return this.getCurrRow();
	}

	@Override
	public void close() {
		// The cache map is emptied but kept, so a later cacheThroughMetaData call sees a non-null
		// cache and does not rebuild it.
		this.rows = null;
		if (cache != null) {
			cache.clear();
		}
	}

	@Override
	public Row getRowFromCache(String key) {
		// Returns null when no cache was built or the key is absent. Keys must be joined in
		// metadata column order, as populate and cacheThroughMetaData build them.
		return cache == null ? null : (cache.get(key) != null ? rows[cache.get(key)] : null);
	}

	@Override
	public void cacheThroughMetaData(final MDResultSetMetaData meta) {
		// Runs only if no cache exists yet, so a cache built during populate is kept as is. The
		// key is the metadata column values joined, and null values become "null".
		if (cache == null) {
			// The map is sized to the stored rows, so this expects populate to have filled rows
			// first.
			cache = new HashMap<String, Integer>(this.rows.length);
			int index = 0;
			StringBuilder temp = new StringBuilder();
			for (Row r : this.rows) {
				for (String n : meta.toArray()) {
					temp.append(r.getColValue(n));
				}
				cache.put(temp.toString(), index++);
				temp.setLength(0);
			}
		}
	}
}
