/*
 * Links one dimension member, identified by id and number within its dimension, to its data type
 * and to the EnumItem that holds its allowed values. EnumItemServiceHelper creates it through the
 * six-argument constructor.
 */
package kd.fi.bcm.business.dimension.enumvalue;

import java.io.Serializable;

import kd.fi.bcm.common.enums.DataTypeEnum;

public class MemberEnum implements Serializable {

	private static final long serialVersionUID = 1L;
	private long memId;
	private String memNum;
	private long dimId;
	private String dimNum;
	/**
	 * The helper copies this from the EnumItem's data type, so it matches enumItem.getDataType()
	 * at creation, but the setters can change the two separately.
	 */
	private DataTypeEnum dataType;
	private EnumItem enumItem;

	/**
	 * Leaves memNum and dimNum null, so objects built this way return null from those getters
	 * until they are set.
	 */
	public MemberEnum(long memId, long dimId, DataTypeEnum dataType, EnumItem enumItem) {
		super();
		this.memId = memId;
		this.dimId = dimId;
		this.dataType = dataType;
		this.enumItem = enumItem;
	}


	public MemberEnum(long memId, String memNum, long dimId, String dimNum, DataTypeEnum dataType, EnumItem enumItem) {
		super();
		this.memId = memId;
		this.memNum=memNum;
		this.dimId = dimId;
		this.dimNum=dimNum;
		this.dataType = dataType;
		this.enumItem = enumItem;
	}

	public long getMemId() {
		return memId;
	}
	public void setMemId(long memId) {
		this.memId = memId;
	}
	
	public String getMemNum() {
		return memNum;
	}
	public void setMemNum(String memNum) {
		this.memNum = memNum;
	}
	public long getDimId() {
		return dimId;
	}
	public void setDimId(long dimId) {
		this.dimId = dimId;
	}
	public String getDimNum() {
		return dimNum;
	}
	public void setDimNum(String dimNum) {
		this.dimNum = dimNum;
	}
	public DataTypeEnum getDataType() {
		return dataType;
	}
	public void setDataType(DataTypeEnum dataType) {
		this.dataType = dataType;
	}
	public EnumItem getEnumItem() {
		return enumItem;
	}
	public void setEnumItem(EnumItem enumItem) {
		this.enumItem = enumItem;
	}

}
