/*
 * An immutable value of an enum item holding its id, inner number, shown name and the id of the
 * item it belongs to.
 */
package kd.fi.bcm.business.dimension.enumvalue;

import java.io.Serializable;

/**
 * One value of an enum item: its id, inner number (master id) and the value shown.
 */
public class Enumvalue implements Serializable {

	private static final long serialVersionUID = 1L;
	private long id;
	private String innerNum;
	private String name;
	private long enumItemId;

	public Enumvalue(long id, String innerNum, String name, long enumItemId) {
		this.id = id;
		this.innerNum = innerNum;
		this.name = name;
		this.enumItemId = enumItemId;
	}

	public long getId() {
		return id;
	}

	public String getInnerNum() {
		return innerNum;
	}

	public String getName() {
		return name;
	}

	public long getEnumItemId() {
		return enumItemId;
	}
}
