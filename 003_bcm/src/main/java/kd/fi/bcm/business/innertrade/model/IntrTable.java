/*
 * Builds a table model from a field list and either ready rows or a collection of DynamicObjects.
 * The collection constructor does the same per-row work as the IntrRow field-list constructor: it
 * maps field numbers to cell values, sets the "INTR_000" difference flag and parses the sid row
 * number. While doing so it tracks the highest row number seen in maxRow. Cells are read by row
 * index and field number through getCell.
 */
package kd.fi.bcm.business.innertrade.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.IntrConstant;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 内部交易表格模型类
 *
 */
public class IntrTable{

	private List<IntrField> head;
	private List<IntrRow> rows;
	//行自增id计数器
	private Integer maxRow ;

	public IntrTable(List<IntrField> head, List<IntrRow> rows) {
		this.head = head;
		this.rows = rows;
	}

	public IntrTable(List<IntrField> head, DynamicObjectCollection dynArr) {
		this.head = head;
		List<IntrRow> rows = new ArrayList<>(dynArr == null ? 0 : dynArr.size());
		if (dynArr != null) {
			// maxRow starts at the row count and rises to the largest sid number: three rows with
			// sids "AIT_1", "AIT_5" and blank give 5. With a null collection, or with the list
			// constructor, it stays null.
			maxRow = dynArr.size();
			dynArr.forEach(item -> {
				Map<String, Object> row = new HashMap<>(head.size());
				Boolean isDiff = Boolean.FALSE;
				for (IntrField field : head) {
					row.put(field.getNumber(), item.get(field.getBoundField()));
					if ("INTR_000".equals(field.getNumber()) && IntrConstant.getDiffText().equals(item.get(field.getBoundField()))){
						isDiff = Boolean.TRUE;
					}
				}
				Integer rowNum = null;
				// The second check skips sids with nothing after "AIT_", such as "AIT_" alone or a
				// sid without the prefix, so no empty string reaches createInteger.
				if (StringUtils.isNotBlank(item.getString("sid")) && StringUtils.isNotEmpty(StringUtils.substringAfter(item.getString("sid"), "AIT_"))) {
					rowNum = NumberUtils.createInteger(StringUtils.substringAfter(item.getString("sid"), "AIT_"));
					if (rowNum > maxRow) {
						maxRow = rowNum;
					}
				}
				rows.add(new IntrRow(item.getLong("id"), isDiff, row, rowNum));
			});
		}
		this.rows = rows;
	}

	/**
	 * An index past the end gives null instead of an exception; an unknown field number also gives
	 * null, from the map lookup.
	 */
	public Object getCell(int row, String field) {
		if (row >= rows.size()) {
			return null;
		}
		return rows.get(row).getData().get(field);
	}

	public List<IntrField> getHead() {
		return head;
	}

	public void setHead(List<IntrField> head) {
		this.head = head;
	}

	public List<IntrRow> getRows() {
		return rows;
	}

	public void setRows(List<IntrRow> rows) {
		this.rows = rows;
	}

	public Integer getMaxRow() {
		return maxRow;
	}
}
