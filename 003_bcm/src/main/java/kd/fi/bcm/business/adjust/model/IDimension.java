/*
 * Contract that Dimension implements: a named, numbered dimension holding a mutable member list,
 * with a business-unique code and a copy method.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.List;

/**
 * 维度成员持久化对象
 */
public abstract interface IDimension {

	public abstract String getName();

	public abstract void setName(String name);

	public abstract String getNumber();

	public abstract List<IDimMember> getMembers();

	public abstract void addMember(IDimMember member);

	public abstract void clearAll();

	public abstract int hashCode();

	public abstract boolean equals(Object obj);

	public abstract String getUqCode();

	public abstract IDimension copy();
}
