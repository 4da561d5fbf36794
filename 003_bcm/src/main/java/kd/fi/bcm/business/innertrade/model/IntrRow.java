/*
 * Holds one table-body row as a map from field number to cell value, plus a database id, a
 * difference-row flag and an optional row number. The constructor that takes a field list and a
 * DynamicObject fills the map by reading each field's bound property. It marks the row as a
 * difference row when the "INTR_000" field holds the difference text, and takes the row number
 * from the sid property. The other constructors and the setters store their arguments as given;
 * the map is kept by reference, not copied.
 */
package kd.fi.bcm.business.innertrade.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.IntrConstant;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 内部交易表体行类
 *
 */
public class IntrRow {

	private boolean isDiffRow = false;
	private Long id;
	private Map<String, Object> data;
	private Integer rowNumber;

	public IntrRow(Map<String, Object> data) {
		this.data = data;
	}

	public IntrRow(List<IntrField> head, DynamicObject dyn) {
		// Keys are field numbers, not bound property names, so readers look cells up by
		// IntrField.getNumber().
		Map<String, Object> data = new HashMap<>(head.size());
		Boolean isDiff = Boolean.FALSE;
		for (IntrField field : head) {
			data.put(field.getNumber(), dyn.get(field.getBoundField()));
			// The flag only turns on; once any "INTR_000" cell equals IntrConstant.getDiffText(),
			// later fields cannot clear it.
			if ("INTR_000".equals(field.getNumber()) && IntrConstant.getDiffText().equals(dyn.get(field.getBoundField()))){
				isDiff = Boolean.TRUE;
			}
		}
		Integer rowNum = null;
		if (StringUtils.isNotBlank(dyn.getString("sid"))) {
			// The number is the text after "AIT_" in sid: "AIT_12" gives 12, and a blank sid
			// leaves rowNumber null.
			rowNum = NumberUtils.createInteger(StringUtils.substringAfter(dyn.getString("sid"), "AIT_"));
		}
		this.isDiffRow = isDiff;
		this.id = dyn.getLong("id");
		this.data = data;
		this.rowNumber = rowNum;
	}

	public IntrRow(Long id, boolean isDiffRow, Map<String, Object> data) {
		this.isDiffRow = isDiffRow;
		this.id = id;
		this.data = data;
	}

	public IntrRow(Long id, boolean isDiffRow, Map<String, Object> data, Integer rowNumber) {
		this.isDiffRow = isDiffRow;
		this.id = id;
		this.data = data;
		this.rowNumber = rowNumber;
	}

	public IntrRow(Map<String, Object> data,Integer rowNumber) {
		this.data = data;
		this.rowNumber = rowNumber;
	}
	
	public boolean isDiffRow() {
		return isDiffRow;
	}

	public void setDiffRow(boolean diffRow) {
		isDiffRow = diffRow;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getRowNumber() {
		return rowNumber;
	}

	public void setRowNumber(Integer rowNumber) {
		this.rowNumber = rowNumber;
	}
}
