/*
 * Template dimension held as a map entry object, defaulting to entity bcm_dimension, with extra
 * keys for model id, short number, member entity name and field mapping.
 */
package kd.fi.bcm.business.disclosure.template;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * @apiNote
 * 披露模板维度抽象表头
 */
public class Dimension extends DynaEntityObject{
	
	private static final long serialVersionUID = 1L;

	/**
	 * DefaultDimensionEntry replaces this default with the actual entity name of the loaded
	 * dimension.
	 */
	public Dimension() {
		setDataEntityNumber("bcm_dimension"); //设定实体名
	}

	public void setModelId(String modelId) {
		put("modelId", modelId);
	}
	
	public String getModelId() {
		return (String) get("modelId");
	}
	
	public void setShortNumber(String shortNumber) {
		put("shortNumber", shortNumber);
	}
	
	public String getShortNumber() {
		return (String) get("shortNumber");
	}

	public void setMemberEntityNumber(String memberEntityNumber) {
		put("memberEntityNumber", memberEntityNumber);
	}

	public String getMemberEntityNumber() {
		return (String) get("memberEntityNumber");
	}
	
	public void setFieldmapped(String fieldmapped) {
		put("fieldmapped", fieldmapped);
	}
	
	public String getFieldmapped() {
		return (String) get("fieldmapped");
	}

	/**
	 * A dimension saves as a one-row collection holding only id, number and name; the extra keys
	 * from the setters are not written here.
	 */
	@Override
	protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent,AtomicInteger incrementer) {
		DynamicObject dyna = this.convert2SimpleDynamicObject();
		DynamicObjectCollection coll= new DynamicObjectCollection(dyna.getDynamicObjectType(),parent);
		coll.add(dyna);
		return coll;
	}

}
