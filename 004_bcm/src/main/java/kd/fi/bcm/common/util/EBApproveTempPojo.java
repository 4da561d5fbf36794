/*
 * Serializable holder of dimension and member fields exchanged with the front end, such as ids,
 * name, number, order, parent and a file key. It has two convenience constructors and plain
 * accessors, with no logic between them.
 */
package kd.fi.bcm.common.util;

import java.io.Serializable;

/**
 * description:差异前端交互对象
 * 
 */
public class EBApproveTempPojo implements Serializable {
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -6336402783555855627L;

	/** 维度Id */
	private String Dimension;
	
	/** 名 */
	private String dimName;
	
	/** 编码 */
	private String dimNumber;
	
	/** 成员Id */
	private String Dimid;
	
	/** 次序 */
	private int scope;
	
	/** 父 */
	private String pid;
	
	/** 维度ID名字简写 */
	private String DimensionName;

	/** 维度ID */
	private String DimensionId;

	/**
	 * The no-argument constructor leaves every field at its default, to be filled through the
	 * setters.
	 */
	public EBApproveTempPojo() {
		
	}
	
	/**
	 * Sets every field except pid and FileKey, which stay null.
	 */
	public EBApproveTempPojo(String DimensionID, String DimensionName, String Dimension, String Dimid, String dimName, String dimNumber, int scope) {
		this.DimensionId = DimensionID;
		this.DimensionName = DimensionName;
		this.Dimension = Dimension;
		this.Dimid = Dimid;
		this.dimName = dimName;
		this.dimNumber = dimNumber;
		this.scope = scope;
	}
	
	/**
	 * Sets only the member id, name and number; the dimension fields keep their defaults and scope
	 * stays 0.
	 */
	public EBApproveTempPojo(String dimid, String dimName, String dimNumber, boolean isSys, boolean isshow) {
		this.Dimid = dimid;
		this.dimName = dimName;
		this.dimNumber = dimNumber;
	}

	public String getDimension() {
		return Dimension;
	}

	public void setDimension(String dimension) {
		this.Dimension = dimension;
	}

	public String getFileKey() {
		return FileKey;
	}

	public void setFileKey(String fileKey) {
		FileKey = fileKey;
	}

	/**
	 * Declared among the methods but, like the other instance fields, part of the serialized
	 * state.
	 */
	private String FileKey;

	public String getDimName() {
		return dimName;
	}

	public void setDimName(String dimName) {
		this.dimName = dimName;
	}

	public String getDimNumber() {
		return dimNumber;
	}

	public void setDimNumber(String dimNumber) {
		this.dimNumber = dimNumber;
	}

	public String getDimid() {
		return Dimid;
	}

	public void setDimid(String dimid) {
		this.Dimid = dimid;
	}

	public int getScope() {
		return scope;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getDimensionName() {
		return DimensionName;
	}

	public void setDimensionName(String dimensionName) {
		DimensionName = dimensionName;
	}

	public String getDimensionId() {
		return DimensionId;
	}

	public void setDimensionId(String dimensionId) {
		DimensionId = dimensionId;
	}

}
