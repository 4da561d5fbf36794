/*
 * Describes one enum type: its id, owning dimension, data type, name and its list of values.
 * EnumItemServiceHelper builds it from enum value rows and then attaches the list.
 */
package kd.fi.bcm.business.dimension.enumvalue;

import java.io.Serializable;
import java.util.List;

import kd.fi.bcm.common.enums.DataTypeEnum;

public class EnumItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private long id;
	private long dimensionId;
	private DataTypeEnum dataType;
	private String name;
	
	/**
	 * Null until setEnumvalues is called; the helper gives it a mutable ArrayList and appends to
	 * it, so values keep the query's dseq order.
	 */
	private List<Enumvalue> enumvalues;

	/**
	 * The value list is not set here.
	 */
	public EnumItem(long id, long dimensionId, DataTypeEnum dataType, String name) {
		super();
		this.id = id;
		this.dimensionId = dimensionId;
		this.dataType = dataType;
		this.name = name;
	}

	public List<Enumvalue> getEnumvalues() {
		return enumvalues;
	}

	public void setEnumvalues(List<Enumvalue> enumvalues) {
		this.enumvalues = enumvalues;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getDimensionId() {
		return dimensionId;
	}

	public void setDimensionId(long dimensionId) {
		this.dimensionId = dimensionId;
	}

	public DataTypeEnum getDataType() {
		return dataType;
	}

	public void setDataType(DataTypeEnum dataType) {
		this.dataType = dataType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	
	
}
