/*
 * Holds one member selection of a scheme dimension: the owning dimension, a member number, a
 * member id and a scope code. A member is built either from a stored row (fields dimmembernum,
 * dimensionmember and scope) or from explicit values, and toDy writes those same fields back as a
 * new row together with the dimension's id. Subclasses decide how the selection is rendered as
 * text and how it is resolved into member numbers or ids for a model.
 */
package kd.fi.bcm.business.scheme.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.scheme.Dimension;

/**
 * 方案维度成员值
 */
public abstract class AbstractDimensionMember implements Serializable{
	
	/**
	 * 所属维度
	 */
	protected Dimension dimension;
	
	/**
	 * 成员编码
	 */
	protected String number;

	/**
	 * 成员ID
	 */
	protected Long id;
	
	/**
	 * 范围表达式
	 */
	protected int scope;

	public AbstractDimensionMember(Dimension dimension, DynamicObject dy) {
		this.dimension = dimension;
		this.number = dy.getString("dimmembernum");
		this.id = dy.getLong("dimensionmember");
		this.scope = dy.getInt("scope");
	}
	
	public AbstractDimensionMember(Dimension dimension, String number, Long id, int scope) {
		this.dimension = dimension;
		this.number = number;
		this.id = id;
		this.scope = scope;
	}

	/**
	 * 生成动态对象
	 * @param dys 动态对象集合
	 */
	public void toDy(DynamicObjectCollection dys) {
		// addNew appends a row to the collection, so each call adds one more row.
		DynamicObject dy = dys.addNew();
		dy.set("dimension", this.dimension.getId());
		dy.set("dimmembernum", this.number);
		dy.set("dimensionmember", this.id);
		dy.set("scope", this.scope);
	}
	
    abstract public String toString(Map<String, String> dimensionMemberMap);
    abstract public Set<String> resolveItems(final String modelId);
    abstract public Set<Long> resolveItemIds(final String modelId);

	public Dimension getDimension() {
		return this.dimension;
	}
	public String getNumber() {
		return this.number;
	}

	public Long getId() {
		return this.id;
	}

	public int getScope() {
		return this.scope;
	}

	public Map<String, String> getDimMember() {
		Map<String,String> map = new HashMap<>();
		// Needs a non-null id; a subclass built with a null id overrides this method.
		map.put("id",getId().toString());
		map.put("number",getNumber());
		map.put("scope",getScope()+"");
		return map;
	}
}
