/*
 * Reads an OLAP query forward only, one row at a time, instead of buffering rows. populate stores
 * the CellSetResultSet and builds the metadata, and it must run before next. Each call to next
 * pulls records until one passes the null, number and data checks, and the getters then read that
 * row. Rewinding, counting, merging and map views throw, and close releases the data reader and
 * the connection.
 */
package kd.fi.bcm.business.sql;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

public class MDResultSetReader implements IMDResultSet {
	private CellSetResultSet cs;
	private boolean hasNextRow = false;
	private Row row;
	private MDResultSetMetaData metaData;

	private Map<MDResultSet.MemberMeta, MDResultSet.MemberMeta> memberMetaDic = new HashMap<>(); // pool for member meta

	@Override
	public boolean next() {
		// The reader keeps reading past skipped or rejected records. hasNextRow becomes true only
		// for a record that passes isValidated, and false is returned once the reader is
		// exhausted.
		hasNextRow = false;
		while (cs.getOlapDataReader().next()) {
			row = null;
			// Each record gets a fresh values array, since the Row built from it outlives this
			// iteration.
			Object[] values = new Object[cs.getMetaData().size()];
			cs.getOlapDataReader().getValues(values);
			if (values[0] == null && !cs.isIncludeNull()) {
				continue;
			}
			Object v = values[0];
			if (v != null && cs.isOnlyNumber() && !isNumber(v)) {
				continue;
			}
			row = new Row(metaData, memberMetaDic);
			int size = values.length;
			for (int i = 1; i < size; i++) {
				row.addColumnValue(values[i]);
			}
			Object value = values[0];
			if (value instanceof String && String.valueOf(value).startsWith("/OADate")) {
				value = DateTimeUtils.formatDateToUTC(String.valueOf(value));
			}
			row.addMeasureValue(value);
			if (isValidated(cs.getModelNum(), row, cs.getDataChecker())) {
				hasNextRow = true;
				break;
			}

		}
		return hasNextRow;
	}

	private boolean isNumber(Object v) {
		return v instanceof Number;
	}

	@Override
	public void beforeFirst() {
		notSupportException();
	}

	@Override
	public void populate(CellSetResultSet rs) {
		cs = rs;
		List<String> list = rs.getMetaData();
		metaData = new MDResultSetMetaData();
		list.forEach(c -> metaData.addColumnMeta(c));
	}

	@Override
	public int getFetchSize() {
		return notSupportException();
	}

	/**
	 * Generic, so that every unsupported method can return its result whatever its declared type;
	 * it always throws.
	 */
	private <T> T notSupportException() {
		throw new RuntimeException("not support operator");
	}

	private void checkRecordRead() {
		// row is null before the first next and after a skipped final record.
		if (row == null) {
			throw new RuntimeException("not record to read");
		}
	}

	@Override
	public String getString(String colName) {
		checkRecordRead();
		return row.getString(colName);
	}

	@Override
	public Date getDate(String colName) {
		checkRecordRead();
		return row.getDate(colName);
	}

	@Override
	public BigDecimal getBigDecimal(String colName) {
		checkRecordRead();
		return row.getBigDecimal(colName);
	}

	@Override
	public int getInt(String colName) {
		checkRecordRead();
		return row.getInt(colName);
	}

	@Override
	public Object getOriginalValue(String colName) {
		checkRecordRead();
		return row.getOriginalValue(colName);
	}

	@Override
	public Row getRow() {
		// Guarded by hasNextRow, so after a false next this throws even when a rejected row is
		// still held.
		if (!hasNextRow) {
			throw new RuntimeException("cursor is last,not more record");
		}
		return row;
	}

	@Override
	public void close() {
		// Closes the data reader, then the connection, each only if present.
		row = null;
		if (cs.getOlapDataReader() != null) {
			cs.getOlapDataReader().close();
		}
		if (cs.getConnection() != null) {
			cs.getConnection().Close();
		}

	}

	@Override
	public MDResultSetMetaData getMetaData() {
		return metaData;
	}

	@Override
	public boolean isEmpty() {
		return notSupportException();
	}

	@Override
	public Map<String, Object> asMap() {

		return notSupportException();
	}

	@Override
	public void merger(IMDResultSet rs) {
		notSupportException();
	}

	@Override
	public Map<String, Object> asMap(String joinSign, List<String> selectDims) {

		return notSupportException();
	}

	@Override
	public void mergerReduce(IMDResultSet rs) {
		notSupportException();
	}

	/**
	 * 判断当前记录是否符合， 主体分录 对应 组织关系意义 分录-主体组织关系-分录 对应主体分录组织关系
	 */
	private boolean isValidated(Row row, int entityIndex, int processIndex) {
		if (entityIndex == -1 || processIndex == -1) {
			return true;
		}
		String entity = row.getString(PresetConstant.ENTITY_DIM);
		String process = row.getString(PresetConstant.PROCESS_DIM);
		return (OrgRelaProcessMembPool.isRelaProcess(process) && entity.contains("_"))
				|| (!OrgRelaProcessMembPool.isRelaProcess(process) && !entity.contains("_"));
	}

}
