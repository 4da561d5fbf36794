/*
 * Plain mutable holder that keeps a dimension number, a member number and a data type together.
 */
package kd.fi.bcm.business.dimension.enumvalue;

import kd.fi.bcm.common.enums.DataTypeEnum;

public class EnumAndMembModel {

	private String DimNum;
	private String MemNum;
	private DataTypeEnum dataTypeEnum;

	public EnumAndMembModel(String dimNum, String memNum, DataTypeEnum dataTypeEnum) {
		super();
		DimNum = dimNum;
		MemNum = memNum;
		this.dataTypeEnum = dataTypeEnum;
	}

	/**
	 * The dimension and member numbers stay null until their setters are called.
	 */
	public EnumAndMembModel(DataTypeEnum dataTypeEnum) {
		super();
		this.dataTypeEnum = dataTypeEnum;
	}

	public String getDimNum() {
		return DimNum;
	}

	public void setDimNum(String dimNum) {
		DimNum = dimNum;
	}

	public String getMemNum() {
		return MemNum;
	}

	public void setMemNum(String memNum) {
		MemNum = memNum;
	}

	public DataTypeEnum getDataTypeEnum() {
		return dataTypeEnum;
	}

	public void setDataTypeEnum(DataTypeEnum dataTypeEnum) {
		this.dataTypeEnum = dataTypeEnum;
	}

	
	
}
