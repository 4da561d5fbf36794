/*
 * Describes one extension field as an entity numbered bcm_structofextend. Id, number and name live
 * in the shared entity store, while mapping, data type and enum item id are plain fields that
 * ExtendsModel.initData fills.
 */
package kd.fi.bcm.business.extdata.model;

import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * 扩展字段
 * 
 */
public class ExtField extends DynaEntityObject {

	private static final long serialVersionUID = 1L;
	// 映射字段
	private String mapped;
	// 字段数据类型
	private String dataType;
	// 枚举项Id
	private long enumItemId;

	public ExtField() {
		super();
		setDataEntityNumber("bcm_structofextend");
	}
	 
	public ExtField(long id, String number, String name) {
		super();
		setDataEntityNumber("bcm_structofextend");
		setId(id);
		setNumber(number);
		setName(name);
	}

	public String getMapped() {
		return mapped;
	}

	public void setMapped(String mapped) {
		this.mapped = mapped;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/**
	 * Stays 0 unless the data type is the enum type, because ExtendsModel.initData sets it only in
	 * that case.
	 */
	public long getEnumItemId() {
		return enumItemId;
	}

	public void setEnumItemId(long enumItemId) {
		this.enumItemId = enumItemId;
	}
	
}
