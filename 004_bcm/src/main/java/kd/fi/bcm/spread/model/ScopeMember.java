/*
 * Extends a dimension member with a property id and an int scope, both set after construction.
 * Equality is inherited, so two members with different scopes but the same numbers are equal.
 */
package kd.fi.bcm.spread.model;

/**
 * 关联父 维时间范围成员
 *  
 */
public class ScopeMember extends DimMember {

	private long propId;// 属性id

	private int scope;// 时间范围

	public ScopeMember(String name, String number,String simpleName, IDimension dimension) {
		super(name, number, simpleName, dimension);
	}

	public long getPropId() {
		return propId;
	}

	public void setPropId(long propId) {
		this.propId = propId;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	public int getScope() {
		return scope;
	}
}
