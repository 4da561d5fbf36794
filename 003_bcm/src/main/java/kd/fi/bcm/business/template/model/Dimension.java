/*
 * Dimension object bound to entity bcm_dimension. It carries the model id as a string, plus the
 * short number, the member entity number and the field mapping, all as put/get keys. Loaders fill
 * these from stored dimension rows.
 */
package kd.fi.bcm.business.template.model;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 *
 * Title: Dimension
 *
 * Desc: 维度字段
 */
public class Dimension extends DynaEntityObject {

	private static final long serialVersionUID = 1L;
	
	public Dimension() {
		this.setDataEntityNumber("bcm_dimension");
	}
	
	public void setModelId(String id) {
		put("modelId", id);
	}
	
	public String getModelId() {
		return (String)get("modelId");
	}
	
	public void setShortNumber(String shortNumber) {
		put("shortNumber", shortNumber);
	}
	public String getShortNumber() {
		return (String)get("shortNumber");
	}
	
	public void setMemberEntityNumber(String number) {
		put("memberEntityNumber", number);
	}

	public String getMemberEntityNumber() {
		return (String)get("memberEntityNumber");
	}
	
	public void setFieldmapped(String number) {
		put("fieldmapped", number);
	}

	public String getFieldmapped() {
		return (String)get("fieldmapped");
	}
	
	/**
	 * Converts this dimension into one dynamic object, sets spreaddimension to 0 and seq from the
	 * shared incrementer, and returns a new one-element collection bound to parent.
	 */
	@Override
	protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent,
			AtomicInteger incrementer) {
		DynamicObject dyna = convert2SimpleDynamicObject();
		DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
		dyna.set("spreaddimension", 0L);
		dyna.set("seq", incrementer.getAndIncrement());
		coll.add(dyna);
		return coll;
	}
}
